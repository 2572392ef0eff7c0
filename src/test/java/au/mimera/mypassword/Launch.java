/*
 * Starts MyPassword as Android would, with Robolectric as its host, and plays the steps file named
 * by -Dsteps=FILE, one step a line (see README.md), printing the screen after the start and after
 * each step. The tests drive the app through the same steps.
 */
package au.mimera.mypassword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

/**
 * Runs under Robolectric so the activity, its main looper and the shadows work on a plain JVM.
 * start must run before step, since only start sets controller and app.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private ActivityController<MainActivity> controller;
    private MainActivity app;
    /**
     * The document picker the app has open, covering it until a pick step answers.
     */
    private ShadowActivity.IntentForResult picker;
    /**
     * Counts the toasts already reported. screen prints the latest toast only when the shown count
     * has grown past this, so two toasts within one step print just the second.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        System.out.println(start());
        final String steps = System.getProperty("steps");
        if (steps == null) return;
        for (final String line : Files.readAllLines(Paths.get(steps))) {
            // Blank lines and lines whose first non-space character is # are skipped. Leading
            // spaces are stripped before the verb is read, and trailing ones are kept.
            if (line.isBlank() || line.stripLeading().startsWith("#")) continue;
            System.out.println("> " + line.stripLeading() + "\n" + step(line.stripLeading()));
        }
    }

    /**
     * Creates MainActivity and brings it to the front with window focus; returns the first screen.
     */
    String start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        app = controller.get();
        return settle();
    }

    /**
     * Does what one step line asks, waits for the vault work it started, and returns the screen.
     */
    String step(final String line) throws Exception {
        // "type Title = Mail" gives the verb "type" and the argument "Title = Mail". A bare "back"
        // gives an empty argument.
        final String verb = line.split(" ", 2)[0], argument = line.substring(verb.length()).stripLeading();
        switch (verb) {
            case "type": {
                // The name ends at the first " =", so the typed text may itself contain "=". One
                // space after it is dropped: "Search vault = " types an empty string, and 13
                // spaces after "=" type 12.
                final int equals = argument.indexOf(" =");
                final String text = argument.substring(equals + 2).replaceFirst("^ ", "");
                // Reports a user interaction before acting, as a real touch or key would, for
                // every type, tap and back.
                app.onUserInteraction();
                final View input = find(argument.substring(0, equals), true);
                if (input instanceof SeekBar) ((SeekBar) input).setProgress(Integer.parseInt(text));
                else ((EditText) input).setText(text);
                break;
            }
            case "tap": {
                app.onUserInteraction();
                // A tap matches a non-editable TextView by its exact text, then climbs to the
                // nearest clickable ancestor, so a label inside a clickable row clicks the row.
                View target = find(argument, false);
                while (!target.isClickable()) target = (View) target.getParent();
                target.performClick();
                break;
            }
            case "back":
                app.onUserInteraction();
                // A shown dialog takes Back first and is cancelled, as the system key would do.
                // Only with no dialog does the activity get onBackPressed.
                if (dialog() != null) dialog().cancel();
                else app.onBackPressed();
                break;
            case "leave":
                // leave and return follow the lifecycle order of switching away from the app and
                // coming back to it.
                controller.pause().windowFocusChanged(false).stop();
                break;
            case "return":
                controller.restart().resume().windowFocusChanged(true);
                break;
            case "wait":
                // Moves the main looper's clock forward and runs every delayed message due by
                // then, so timers the app posted fire without real waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(argument)));
                break;
            case "pick":
                pick(new File(argument));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + line);
        }
        return settle();
    }

    /**
     * Answers the open picker with a content:// document backed by file, then returns to the app.
     */
    private void pick(final File file) {
        if (picker == null) throw new IllegalStateException("No document picker is open");
        final Uri uri = Uri.parse("content://documents/" + Uri.encode(file.getPath()));
        // Both a read and a write supplier serve the uri, so it works for a restore and for an
        // export. Each open makes a new stream, and the write stream empties the file first.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (final IOException missing) {
                throw new UncheckedIOException(missing);
            }
        });
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (final IOException missing) {
                throw new UncheckedIOException(missing);
            }
        });
        // The result arrives between restart and resume, the order a device uses when returning
        // from a picker.
        controller.restart();
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        picker = null;
        controller.resume().windowFocusChanged(true);
    }

    /**
     * Waits until the app's background vault work and what it posts back are done. A picker the
     * app opened covers it: the app pauses and stops until a pick.
     */
    private String settle() throws Exception {
        final Field io = MainActivity.class.getDeclaredField("IO");
        io.setAccessible(true);
        // Waiting on an empty task returns only after work queued before it, given an executor
        // that runs tasks in order; idling the looper then runs what that work posted. The second
        // round covers work that the posted code queued in turn.
        for (int round = 0; round < 2; round++) {
            ((ExecutorService) io.get(null)).submit(() -> {
            }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Taking the request off Robolectric's list reports each picker once. The activity is then
        // paused and stopped as if the picker covered it.
        final ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
        if (opened != null) {
            picker = opened;
            controller.pause().windowFocusChanged(false).stop();
        }
        return screen();
    }

    /**
     * The shown texts in order, then the open dialog, the picker, any new toast and the clipboard.
     */
    private String screen() {
        final StringBuilder out = new StringBuilder();
        dump(app.findViewById(android.R.id.content), out);
        if (dialog() != null) {
            out.append("Dialog:\n");
            dump(dialog().getWindow().getDecorView(), out);
        }
        if (picker != null) out.append("Picker: ").append(picker.intent.getAction())
                .append(picker.intent.hasExtra(Intent.EXTRA_TITLE) ? " " + picker.intent.getStringExtra(Intent.EXTRA_TITLE) : "")
                .append('\n');
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // The clipboard is always the last line and is empty when there is no clip, which lets
        // tests check it with endsWith.
        final ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        out.append("Clipboard: ").append(clip == null || clip.getItemCount() == 0 ? "" : clip.getItemAt(0).getText());
        return out.toString();
    }

    /**
     * Walks depth first and skips hidden subtrees. EditText and CheckBox are tested before
     * TextView, since both are TextViews. A masked input prints one bullet per character, so the
     * 10-character "short pass" gives ten, followed by any error after " ! ".
     */
    private static void dump(final View view, final StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            final EditText input = (EditText) view;
            final String text = input.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "•".repeat(input.length()) : input.getText().toString();
            out.append('[').append(name(input)).append(": ").append(text).append(']')
                    .append(input.getError() == null ? "" : " ! " + input.getError()).append('\n');
        } else if (view instanceof CheckBox) {
            final CheckBox box = (CheckBox) view;
            out.append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append('\n');
        } else if (view instanceof SeekBar) {
            out.append('[').append(view.getContentDescription()).append(": ")
                    .append(((SeekBar) view).getProgress()).append("]\n");
        } else if (view instanceof TextView) {
            if (((TextView) view).length() > 0) out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Screen.input sets the content description to the field's label, and the hint is the
     * fallback. With neither, the name is the string "null".
     */
    private static String name(final TextView input) {
        return String.valueOf(input.getContentDescription() != null ? input.getContentDescription() : input.getHint());
    }

    private Dialog dialog() {
        final Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    /**
     * The shown input named label, or the shown view whose text is label; the open dialog first.
     */
    private View find(final String label, final boolean input) {
        // The dialog is searched first, so in deletesOnlyWhenConfirmed the second "tap Delete"
        // presses the dialog's Delete rather than the page's.
        View found = dialog() == null ? null : find(dialog().getWindow().getDecorView(), label, input);
        if (found == null) found = find(app.getWindow().getDecorView(), label, input);
        if (found == null) throw new AssertionError("Nothing shown is " + label);
        return found;
    }

    /**
     * Returns the first match, depth first. For inputs, an EditText matches by name or a SeekBar
     * by content description. Otherwise a non-editable TextView, buttons and checkboxes included,
     * matches by exact text.
     */
    private static View find(final View view, final String label, final boolean input) {
        if (!view.isShown()) return null;
        if (input ? (view instanceof EditText && label.equals(name((TextView) view)))
                || (view instanceof SeekBar && label.contentEquals(view.getContentDescription()))
                : view instanceof TextView && !(view instanceof EditText)
                && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), label, input);
                if (found != null) return found;
            }
        return null;
    }
}
