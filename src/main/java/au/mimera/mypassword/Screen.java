/*
 * Builds the app's whole user interface in code, with no resources: one scrolling page inside the
 * content frame, which every screen clears with reset and fills again with the helpers below. The
 * window is marked secure, so the page stays out of screenshots and the recent-apps preview.
 */
package au.mimera.mypassword;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

abstract class Screen extends Activity {
    /**
     * The vertical page that each screen fills, and the content view whose child 0 is the
     * ScrollView holding it.
     */
    protected LinearLayout page;
    protected ViewGroup frame;

    /**
     * Called once from onCreate: secures the window and sets frame, scroll view and page as the
     * content view.
     */
    protected void init() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(-854285);
        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        page = linear(true);
        pad(page, 20, 16);
        scroll.addView(page);
        frame.addView(scroll);
        setContentView(frame);
    }

    protected void reset() {
        page.removeAllViews();
        frame.getChildAt(0).scrollTo(0, 0);
    }

    /**
     * The top bar: Back when back is not null, the app's name, and Lock when lock is not null.
     */
    protected void top(final Runnable back, final Runnable lock) {
        final LinearLayout bar = add(page, linear(false), 0);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        if (back != null) col(bar, button("Back", -1904664, -16171726, back), 0, 0);
        col(bar, text("MyPassword", 20, -15716568, true), 1, back != null ? 12 : 0);
        if (lock != null) col(bar, button("Lock", -16171726, Color.WHITE, lock), 0, 8);
    }

    protected void heading(final String words) {
        add(page, text(words, 26, -15716568, true), 22);
    }

    /**
     * A section label above a value or a field.
     */
    protected void label(final String words) {
        add(page, text(words, 13, -11310492, true), 18);
    }

    protected void note(final String words) {
        add(page, text(words, 14, -11310492, false), 12);
    }

    protected TextView text(final CharSequence words, final int sizeSp, final int color, final boolean bold) {
        final TextView view = new TextView(this);
        view.setText(words);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Adds view to parent at full width, marginTopDp below the view before it.
     */
    protected <T extends View> T add(final ViewGroup parent, final T view, final int marginTopDp) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(marginTopDp);
        parent.addView(view, params);
        return view;
    }

    /**
     * A vertical panel on page with a rounded background of color.
     */
    protected LinearLayout card(final int color, final int paddingDp) {
        final LinearLayout card = add(page, linear(true), 16);
        card.setBackground(shape(color, 0, 22));
        pad(card, paddingDp, paddingDp);
        return card;
    }

    protected LinearLayout linear(final boolean vertical) {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * Adds view to a horizontal row; a weight of 0 keeps the view's own width.
     */
    protected void col(final LinearLayout row, final View view, final float weight, final int marginStartDp) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                weight == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        params.setMarginStart(dp(marginStartDp));
        params.gravity = Gravity.CENTER_VERTICAL;
        row.addView(view, params);
    }

    /**
     * A clickable text with a rounded background whose click runs action.
     */
    protected TextView button(final String words, final int background, final int foreground, final Runnable action) {
        final TextView button = text(words, 16, foreground, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(ripple(background, background == -1 ? -2365985 : 0, 14));
        button.setMinHeight(dp(48));
        pad(button, 16, 12);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    protected TextView main(final String words, final Runnable action) {
        return add(page, button(words, -16171726, Color.WHITE, action), 20);
    }

    protected TextView second(final String words, final Runnable action) {
        return add(page, button(words, -1904664, -16171726, action), 10);
    }

    protected void pair(final String first, final Runnable firstAction, final String second, final Runnable secondAction) {
        final LinearLayout row = add(page, linear(false), 10);
        col(row, button(first, -1904664, -16171726, firstAction), 1, 0);
        col(row, button(second, -1904664, -16171726, secondAction), 1, 8);
    }

    /**
     * A label, then an input on page that moves on to the next field.
     */
    protected EditText field(final String label, final boolean secret, final int max, final String value) {
        label(label);
        return add(page, input(label, secret, true, max, value), 6);
    }

    /**
     * An input of at most max characters named name; secret hides its text as a password, next
     * gives the keyboard a Next action.
     */
    protected EditText input(final String name, final boolean secret, final boolean next, final int max, final String value) {
        final EditText input = new EditText(this);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        if (secret) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (next) input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        input.setText(value);
        input.setContentDescription(name);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        input.setTextColor(-15716568);
        input.setBackground(shape(Color.WHITE, -2365985, 13));
        pad(input, 14, 12);
        return input;
    }

    protected CheckBox check(final ViewGroup parent, final String words, final boolean checked) {
        final CheckBox box = add(parent, new CheckBox(this), 6);
        box.setText(words);
        box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        box.setTextColor(-15716568);
        box.setChecked(checked);
        return box;
    }

    /**
     * Shows a hidden secret input's text, or hides it again.
     */
    protected void toggle(final EditText input) {
        input.setTransformationMethod(input.getTransformationMethod() == null
                ? PasswordTransformationMethod.getInstance() : null);
        input.setSelection(input.length());
    }

    /**
     * A rounded rectangle; a stroke of 0 draws no border.
     */
    protected GradientDrawable shape(final int fill, final int stroke, final int radiusDp) {
        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    protected Drawable ripple(final int fill, final int stroke, final int radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(855638016), shape(fill, stroke, radiusDp), null);
    }

    protected void pad(final View view, final int horizontalDp, final int verticalDp) {
        view.setPadding(dp(horizontalDp), dp(verticalDp), dp(horizontalDp), dp(verticalDp));
    }

    protected int dp(final int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    protected void toast(final String words) {
        Toast.makeText(this, words, Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaves room below the last view of a page.
     */
    protected void footer() {
        page.addView(new Space(this), ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
    }
}
