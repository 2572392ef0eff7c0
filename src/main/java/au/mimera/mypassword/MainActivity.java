/*
 * Runs a local password vault's whole user interface in one activity, rebuilding the page for each
 * screen: unlock or create, list, detail, edit, generator, settings and password change. Every
 * step that reads or writes the vault file goes through runVault, which runs the work on one
 * shared background thread, shows a waiting screen, and hands the result back on the UI thread as
 * the new open vault. The open vault, the busy flag and the epoch counter are shared by all
 * screens. Calling lock bumps the epoch so in-flight results are discarded, locks the old vault
 * and returns to the login screen. Leaving the activity, two idle minutes or the lock action all
 * end in lock.
 */
package au.mimera.mypassword;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Screen {
    /**
     * Request codes for the document picker, matched in onActivityResult to tell a backup export
     * from a restore.
     */
    private static final int EXPORT = 41, RESTORE = 42;
    /**
     * Idle time in milliseconds before the vault locks: 120,000 ms is two minutes.
     */
    private static final long IDLE = 120_000;
    /**
     * Static and single-threaded, so all vault file work from any instance of this activity runs
     * one task at a time, in the order it was queued. lock relies on this ordering when it queues
     * a vault lock behind a running task.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Posted by resetTimeout and removed on every user interaction, lock or background task, so it
     * fires only after IDLE of no activity.
     */
    private final Runnable timeout = () -> lock("Locked after two minutes of inactivity.");

    private Locker locker;
    /**
     * The open vault, or null whenever the app is locked; every screen except login and waiting
     * assumes it is non-null.
     */
    private Vault vault;
    /**
     * Backup document chosen for restore; set only by onActivityResult when no vault file exists
     * yet, and cleared on pause, lock and success.
     */
    private Uri restore;
    /**
     * Action for the back button on the current screen; null means back locks the vault, or
     * finishes the activity when already locked.
     */
    private Runnable back;
    private AlertDialog dialog;
    /**
     * Incremented by every lock; runVault compares it with the value captured at start to spot
     * that the vault was locked while its task ran.
     */
    private int epoch;
    /**
     * True between onResume and onPause; results that arrive while inactive are thrown away.
     */
    private boolean active;
    /**
     * True while a runVault task is on the background thread; most actions are ignored until it
     * clears.
     */
    private boolean busy;
    /**
     * Search text and favourites filter of the list, kept across returns to home and reset on lock
     * and on each successful vault task.
     */
    private boolean favourites;
    private String query = "";
    /**
     * Static so they outlive an activity instance: the random label of this app's last clipboard
     * copy and the elapsed-realtime deadline after which expireClip may clear it.
     */
    private static String clipLabel;

    private static long clipExpiry;

    interface UsePassword {
        void use(String password);
    }

    @Override
    public void onCreate(final Bundle state) {
        // Passing null instead of state, together with clearing the outgoing bundle below, means
        // no screen content or typed text is carried into a recreated activity; every start begins
        // at login.
        super.onCreate(null);
        init();

        // The vault file lives in the no-backup files directory, so the platform's automatic
        // backup does not copy it.
        locker = new Locker(getNoBackupFilesDir());
        login("");
    }

    @Override
    protected void onSaveInstanceState(final Bundle out) {
        super.onSaveInstanceState(out);
        out.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // onPause always locks, so vault is null on resume; the idle timer is restarted on the
        // login screen unless a task is still running.
        if (!busy && vault == null) resetTimeout();
        expireClip();
    }

    @Override
    protected void onPause() {
        active = false;
        // Drops a pending restore on leaving. The picker result arrives through onActivityResult
        // before onResume, so a document picked there is set after this clear.
        restore = null;
        lock("");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ui.removeCallbacks(timeout);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        resetTimeout();
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        super.onWindowFocusChanged(focused);
        // Regaining focus is also when a copy past its 30-second deadline gets cleared.
        if (focused) expireClip();
    }

    /**
     * Clears the clipboard only if it still holds this app's last copy, identified by the random
     * label from copy. Does nothing until the deadline passes or while the window lacks focus.
     * Newer Android versions deny clipboard access to apps without focus, which is why focus is
     * required here.
     */
    private void expireClip() {
        final String expected = clipLabel;
        if (expected == null || !hasWindowFocus() || SystemClock.elapsedRealtime() < clipExpiry) return;
        try {
            final ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            final ClipDescription current = clipboard.getPrimaryClipDescription();
            // With no clip description the label is kept, so a later call tries again.
            if (current == null) return;
            // A different label means another copy replaced ours, so the clipboard is left alone
            // and only the label is forgotten below. Before API 28 there is no clearPrimaryClip,
            // so an empty plain-text clip overwrites the password.
            if (TextUtils.equals(expected, current.getLabel()))
                if (Build.VERSION.SDK_INT >= 28) clipboard.clearPrimaryClip();
                else clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            clipLabel = null;
        } catch (final RuntimeException ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        if (busy) return;
        if (back != null) back.run();
        else if (vault != null) lock("");
        else finish();
    }

    /**
     * Shows one of three forms, chosen from the vault file and restore. With no file and no
     * restore it creates a vault and asks for a confirmation field. With no file and a picked
     * backup it restores that backup. Otherwise it unlocks the existing file. Any notice, such as
     * a failure message from runVault, is shown above the fields and announced to accessibility
     * services.
     */
    private void login(final String notice) {
        reset();
        top(null, null);

        final boolean first = !locker.exists();
        // An existing vault file always wins over a picked backup; restore is only possible on a
        // fresh install.
        if (!first) this.restore = null;
        final Uri restore = this.restore;
        final boolean creating = first && restore == null;
        // Back only does something during a restore, where it cancels back to the create form.
        back = restore == null ? null : () -> {
            this.restore = null;
            login("");
        };

        final LinearLayout header = card(-16171726, 25);
        add(header,
                text(restore == null ? "OFFLINE VAULT" : "ENCRYPTED BACKUP", 11, -3278221, true), 0)
                .setLetterSpacing(.13f);
        add(header,
                text(restore != null ? "Restore your vault" : creating ? "Create your vault" : "Welcome back",
                        29, Color.WHITE, true), 10)
                .setLetterSpacing(-.03f);
        add(header, text(restore != null
                ? "Enter the master password used when you exported this file."
                : creating ? "Choose a unique passphrase of at least 12 characters. Only you can unlock it."
                        : "Enter your master password to open your saved logins.",
                15, -2561569, false), 8);

        if (!notice.isEmpty())
            add(page, text(notice, 15, -6476249, true), 14)
                    .setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        final EditText key = field("Master password", true, Vault.MAX_MASTER, "");
        final EditText check = creating ? field("Confirm master password", true, Vault.MAX_MASTER, "") : null;

        if (creating) note("Keep a separate copy of your master password. There’s no reset or recovery service.");

        final Runnable submit = () -> {
            if (busy) return;
            // readKey validates the fields and clears them; null means an error is already shown
            // on a field.
            final char[] password = readKey(key, check);
            if (password == null) return;

            runVault(creating ? "Creating your vault…" : restore != null ? "Checking backup…" : "Unlocking…",
                    () -> {
                        Vault result = null;
                        try {
                            // For a restore, the picked document's stream is wrapped by
                            // Locker.bounded and given to Vault.unlock in place of the local file
                            // bytes. When first is true, the created or restored vault is written
                            // out as the new local file. The second argument to save is true only
                            // here and false for every later save.
                            result = creating ? Vault.create(password)
                                    : Vault.unlock(password, restore == null
                                            ? locker.read()
                                            : Locker.bounded(getContentResolver().openInputStream(restore)));
                            if (first) locker.save(result, true);
                            return result;
                        } catch (final Exception failure) {
                            // If unlocking worked but saving failed, the half-finished vault is
                            // locked before the error reaches runVault, which then shows the
                            // failure text.
                            if (result != null) result.lock();
                            throw failure;
                        } finally {
                            // The password copy is zeroed on every path, success or failure, once
                            // the background work ends.
                            Arrays.fill(password, '\0');
                        }
                    }, creating
                    ? "Couldn’t create the vault. Check device storage and try again."
                    : restore != null
                    ? "Couldn’t restore. Check the file and its original password."
                    : "Couldn’t unlock. Check your master password or the vault file.",
                    restore != null ? "Backup restored." : "");
        };

        main(creating ? "Create vault" : restore != null ? "Restore vault" : "Unlock", submit);
        // The Done key submits from the last field: the confirmation when creating, the single
        // password field otherwise.
        final EditText entry = creating ? check : key;
        entry.setImeOptions(
                (entry.getImeOptions() & ~EditorInfo.IME_MASK_ACTION) | EditorInfo.IME_ACTION_DONE);
        entry.setOnEditorActionListener((view, id, event) -> {
            if (id != EditorInfo.IME_ACTION_DONE) return false;
            submit.run();
            return true;
        });
        if (creating) second("Restore encrypted backup", () -> pick(false));
        if (restore != null) second("Cancel restore", back);
        footer();
        resetTimeout();
    }

    /**
     * Builds the list screen. A header shows counts, e.g. 1 entry with 0 starred reads "1 saved
     * login · 0 favourites". An empty vault gets a guide and returns early with no search box.
     * Otherwise search and the favourites checkbox rebuild the rows in place through showRows,
     * always from the first page.
     */
    private void home() {
        screen(null);
        final LinearLayout header = card(-16171726, 19);
        add(header, text("My vault", 30, Color.WHITE, true), 0).setLetterSpacing(-.035f);
        final int total = vault.entries.size();
        int starred = 0;
        for (final Vault.Entry entry : vault.entries) if (entry.favourite) starred++;
        add(header, text(total + " saved " + (total == 1 ? "login" : "logins") + "    ·    " + starred
                + (starred == 1 ? " favourite" : " favourites"), 15, -2495522, false), 4);
        add(header, button("Add login", -3278221, -15716568, () -> edit(null, "")), 18);
        pair("Generator", this::generator, "Settings", this::settings);

        if (total == 0) {
            final LinearLayout guide = card(Color.WHITE, 22);
            add(guide, text("Save your first login", 20, -15716568, true), 0);
            add(guide, text(
                    "Add a website or app, enter your username and generate a password or paste the one you use.",
                    15, -11310492, false), 7);
            note("MyPassword stores logins on this device. Export an encrypted backup from Settings before switching phones.");
            footer();
            return;
        }

        final EditText search = add(page, input("Search vault", false, false, 256, query), 20);
        search.setHint("Search name, username or website");
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | EditorInfo.IME_ACTION_DONE);
        final CheckBox starredOnly = check(page, "Favourites only", favourites);
        final LinearLayout matches = add(page, linear(true), 0);
        showRows(matches, 0);

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int next) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(final Editable text) {
                // Text changes can arrive while locking or saving. vault may then be null, so
                // showRows would fail and is skipped.
                if (vault == null || busy) return;
                query = text.toString();
                showRows(matches, 0);
            }
        });
        starredOnly.setOnCheckedChangeListener((button, checked) -> {
            favourites = checked;
            showRows(matches, 0);
        });
    }

    /**
     * Filters, sorts and pages the entries into rows, starting at index first. An entry passes the
     * filter when the trimmed, lower-cased query is empty or is contained in its title, username
     * or website. Favourites sort before the rest, each group by title ignoring case. Pages hold
     * 30 rows: with 75 matches and first 30, last is 60, the label reads "31–60 of 75", and Next
     * calls showRows(rows, 60) to show 61–75.
     */
    private void showRows(final LinearLayout rows, final int first) {
        rows.removeAllViews();
        final String filter = query.trim().toLowerCase(Locale.ROOT);
        final List<Vault.Entry> shown = new ArrayList<>();
        for (final Vault.Entry entry : vault.entries) {
            if (favourites && !entry.favourite) continue;
            if (!filter.isEmpty() && !entry.title.toLowerCase(Locale.ROOT).contains(filter)
                    && !entry.username.toLowerCase(Locale.ROOT).contains(filter)
                    && !entry.website.toLowerCase(Locale.ROOT).contains(filter)) continue;
            shown.add(entry);
        }
        shown.sort((a, b) -> a.favourite == b.favourite
                ? a.title.compareToIgnoreCase(b.title) : a.favourite ? -1 : 1);
        if (shown.isEmpty()) {
            add(rows, text("No matching logins", 19, -15716568, true), 20);
            add(rows, text("Try a different search or check the favourites filter.", 15, -11310492, false), 6);
            return;
        }
        final int per = 30, last = Math.min(first + per, shown.size());
        if (shown.size() > per) add(rows, text((first + 1) + "–" + last + " of " + shown.size(), 14, -11310492, true), 4);
        for (int i = first; i < last; i++) {
            final Vault.Entry entry = shown.get(i);
            final LinearLayout row = add(rows, linear(false), 9);
            pad(row, 14, 13);
            row.setBackground(ripple(Color.WHITE, -2365985, 18));
            // The badge letter is the title's first code point, so a character outside the basic
            // plane is not split in half; an empty title shows "?".
            final TextView initial = text(entry.title.isEmpty() ? "?"
                            : entry.title.substring(0, entry.title.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT), 18,
                    -16171726, true);
            initial.setGravity(Gravity.CENTER);
            initial.setBackground(shape(entry.favourite ? -3278221 : -1904664, 0, 13));
            initial.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(initial, dp(43), dp(43));
            final LinearLayout labels = linear(true);
            col(row, labels, 1, 12);
            final TextView[] lines = {add(labels, text(entry.title, 17, -15716568, true), 0),
                    add(labels, text(entry.username.isEmpty() ? entry.website.isEmpty() ? "Login" : entry.website : entry.username,
                            14, -11310492, false), 2)};
            for (final TextView line : lines) {
                line.setSingleLine(true);
                line.setEllipsize(TextUtils.TruncateAt.END);
            }
            col(row, text(entry.favourite ? "★   ›" : "›", 19, -16293042, true), 0, 8);
            row.setFocusable(true);
            row.setOnClickListener(view -> detail(entry));
        }
        if (shown.size() <= per) return;
        final LinearLayout paging = add(rows, linear(false), 16);
        if (first > 0) col(paging, button("Previous", -1904664, -15716568, () -> {
            showRows(rows, first - per);
            toTop();
        }), 1, 0);
        if (last < shown.size()) col(paging, button("Next", -1904664, -15716568, () -> {
            showRows(rows, last);
            toTop();
        }), 1, 8);
    }

    /**
     * Shows one entry, with its password masked until Show is pressed. The toggle reads its own
     * label to decide the next state, so "Show" reveals and switches to "Hide". Delete asks first
     * and then calls persist with a null replacement.
     */
    private void detail(final Vault.Entry entry) {
        screen(this::home);
        heading(entry.title);
        note((entry.favourite ? "★  Favourite   ·   " : "") + "Updated "
                + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(entry.modified)));

        info("Username or email", entry.username);
        if (!entry.username.isEmpty()) second("Copy username", () -> copy(entry.username));

        label("Password");
        final TextView shown = add(page, text("••••••••••••", 18, -15716568, true), 6);
        shown.setTypeface(Typeface.MONOSPACE);
        shown.setBackground(shape(Color.WHITE, -2365985, 13));
        pad(shown, 14, 14);
        final LinearLayout passwordActions = add(page, linear(false), 9);
        final TextView toggle = button("Show", -1904664, -16171726, () -> {
        });
        toggle.setOnClickListener(view -> {
            final boolean reveal = "Show".contentEquals(toggle.getText());
            shown.setText(reveal ? entry.password : "••••••••••••");
            toggle.setText(reveal ? "Hide" : "Show");
        });
        col(passwordActions, toggle, 1, 0);
        col(passwordActions, button("Copy password", -1904664, -16171726, () -> copy(entry.password)), 1.6f, 8);

        info("Website", entry.website);
        info("Notes", entry.notes);

        main("Edit", () -> edit(entry, ""));
        add(page, button("Delete", Color.WHITE, -6476249,
                () -> confirm("Delete this login?",
                        "This removes it from the vault on this device. Earlier backups will still contain it.",
                        "Delete", () -> persist(entry, null))), 10);
    }

    /**
     * Edits an existing entry, or a new one when source is null, in which case suggested fills the
     * password field. Back asks before discarding, then returns to the entry's detail or to home.
     * Saving keeps base.id, so an edit replaces the entry it came from, and stamps the current
     * time as modified.
     */
    private void edit(final Vault.Entry source, final String suggested) {
        final Vault.Entry base = source != null ? source : new Vault.Entry();
        final Runnable leave = () -> {
            if (source == null) home();
            else detail(source);
        };
        screen(() -> confirm("Discard changes?", "Unsaved details will be lost.", "Discard", leave));
        heading(source == null ? "New login" : "Edit login");

        final EditText title = field("Title", false, 256, base.title);
        title.setHint("App or website name");
        final EditText user = field("Username or email", false, 1024, base.username);
        final EditText secret = field("Password", true, 4096, source != null ? base.password : suggested);

        final LinearLayout reveal = add(page, linear(false), 8);
        final TextView show = button("Show", -1904664, -16171726, () -> {
        });
        show.setOnClickListener(view -> {
            toggle(secret);
            show.setText(secret.getTransformationMethod() == null ? "Hide" : "Show");
        });
        col(reveal, show, 1, 0);

        final TextView generate = button("Generate", -1904664, -16171726, () -> {
        });
        col(reveal, generate, 1.5f, 8);

        final LinearLayout builder = card(Color.WHITE, 10);
        builder.setVisibility(View.GONE);
        generate.setOnClickListener(view -> {
            final boolean open = builder.getVisibility() != View.VISIBLE;
            builder.setVisibility(open ? View.VISIBLE : View.GONE);
            generate.setText(open ? "Close generator" : "Generate");
        });
        // The inline generator fills the password field and collapses itself; nothing is stored
        // until Save login.
        generatorControls(builder, generated -> {
            secret.setText(generated);
            secret.setSelection(generated.length());
            builder.setVisibility(View.GONE);
            generate.setText("Generate");
            toast("Password filled. Save the login to keep it.");
        });

        final EditText site = field("Website", false, 2048, base.website);
        site.setHint("https://");
        final EditText note = field("Notes", false, 16384, base.notes);
        final CheckBox star = check(page, "Favourite", base.favourite);

        main("Save login", () -> {
            final String name = title.getText().toString().trim();
            if (name.isEmpty()) {
                title.setError("Enter a title.");
                title.requestFocus();
                return;
            }
            // Title is trimmed before the empty check, but password and username are kept exactly
            // as typed.
            if (secret.length() == 0) {
                secret.setError("Enter or generate a password.");
                secret.requestFocus();
                return;
            }
            persist(source, new Vault.Entry(base.id, name, user.getText().toString(),
                    secret.getText().toString(), site.getText().toString().trim(),
                    note.getText().toString(), star.isChecked(), System.currentTimeMillis()));
        });
        note("Only save a password here after setting it on the website or app. Changes here don’t update that account.");
    }

    private void generator() {
        screen(this::home);
        heading("Generator");
        note("Generate a different password for each account.");
        generatorControls(card(Color.WHITE, 20), null);
        note("A generated password is only saved when you add it to a login.");
    }

    /**
     * Adds a generator to parent. The seek bar plus 8 gives the length, so the default progress 12
     * gives 20 characters, matching the initial label. Every change of length or character type
     * regenerates through refresh. With no selected callback it offers copy and "use in new
     * login"; with one it hands the password to the caller.
     */
    private void generatorControls(final LinearLayout parent, final UsePassword selected) {
        final TextView output = add(parent, text("", 20, -3278221, true), 0);
        output.setBackground(shape(-16171726, 0, 15));
        pad(output, 14, 17);
        output.setTypeface(Typeface.MONOSPACE);

        final TextView lengthLabel = add(parent, text("20 characters", 16, -15716568, true), 17);
        final SeekBar length = add(parent, new SeekBar(this), 8);
        length.setContentDescription("Password length");
        // Progress is offset by 8, giving lengths from 8 to 64.
        length.setMax(56);
        length.setProgress(12);
        length.setMinimumHeight(dp(44));

        final CheckBox upper = check(parent, "Uppercase  A–Z", true);
        final CheckBox lower = check(parent, "Lowercase  a–z", true);
        final CheckBox digits = check(parent, "Numbers  0–9", true);
        final CheckBox symbols = check(parent, "Symbols  !#$", true);

        final Runnable refresh = () -> {
            final int size = length.getProgress() + 8;
            lengthLabel.setText(size + " characters");
            output.setText(Vault.generate(size, upper.isChecked(),
                    lower.isChecked(), digits.isChecked(), symbols.isChecked()));
        };
        for (final CheckBox box : new CheckBox[]{upper, lower, digits, symbols})
            box.setOnCheckedChangeListener((button, checked) -> {
                // Unticking the last character type ticks it again, so at least one type is always
                // passed to Vault.generate.
                if (!upper.isChecked() && !lower.isChecked() && !digits.isChecked() && !symbols.isChecked()) {
                    button.setChecked(true);
                    toast("Select at least one character type.");
                }
                refresh.run();
            });
        length.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                refresh.run();
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        refresh.run();

        add(parent, button("Regenerate", -1904664, -16171726, refresh), 9);
        if (selected == null) {
            add(parent, button("Copy password", -1904664, -16171726,
                    () -> copy(output.getText().toString())), 9);
            add(parent, button("Use in new login", -16171726, Color.WHITE,
                    () -> edit(null, output.getText().toString())), 9);
        } else add(parent, button("Use password", -16171726, Color.WHITE,
                () -> selected.use(output.getText().toString())), 9);
    }

    /**
     * Shows a single confirmation dialog, replacing any dialog still open. FLAG_SECURE keeps its
     * window out of screenshots and screen recordings.
     */
    private void confirm(final String title, final String message, final String positive,
                         final Runnable action) {
        if (dialog != null) dialog.dismiss();
        dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(positive, (ignored, which) -> {
                    // The action runs only if the vault is still open and idle when the button is
                    // pressed.
                    if (vault != null && !busy) action.run();
                }).create();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.setOnDismissListener(ignored -> {
            // Only the current dialog clears the field, so a replaced dialog finishing its
            // dismissal later does not wipe the newer reference.
            if (ignored == dialog) dialog = null;
        });
        dialog.show();
    }

    private void settings() {
        screen(this::home);
        heading("Settings");

        label("Encrypted backups");
        note("Save a copy somewhere separate before uninstalling, clearing app data or changing phones. On a fresh install, choose Restore encrypted backup and enter the master password used for that file.");
        main("Export encrypted backup", () -> pick(true));
        note("The file picker will lock the vault. A storage provider you select may sync the encrypted file.");

        label("Security");
        second("Change master password", this::changeKey);
        note("MyPassword locks when you leave or after two minutes without interaction. Unsaved changes are discarded. There is no password recovery.");

        label("Clipboard");
        note("Copy only when needed. MyPassword tries to clear its last copy after 30 seconds while in focus or when you return. Other apps and keyboards may retain past copies.");
        second("Clear my last copy", () -> {
            // A zero deadline makes the time check in expireClip pass at once.
            clipExpiry = 0;
            expireClip();
        });

        label("About this release");
        note("An offline vault stored in app-private storage. No internet permission or automatic vault backup. This release has not had an independent security audit.");
        note("passwords.example");
        footer();
    }

    /**
     * Changes the master password by unlocking the stored file again with the typed current
     * password, rather than using the open vault. A wrong current password therefore fails the
     * task. rekey yields the vault that is saved and returned. runVault then locks the previously
     * open vault because it is a different object.
     */
    private void changeKey() {
        screen(this::settings);
        heading("Change password");
        note("Choose a unique master password of at least 12 characters. Previous backups still require the old one.");
        final EditText old = field("Current master password", true, Vault.MAX_MASTER, "");
        final EditText replacement = field("New master password", true, Vault.MAX_MASTER, "");
        final EditText repeat = field("Confirm new password", true, Vault.MAX_MASTER, "");

        main("Change master password", () -> {
            if (busy || vault == null) return;
            final char[] former = readKey(old, null);
            if (former == null) return;
            final char[] fresh = readKey(replacement, repeat);
            // The new password was rejected, so the already copied current password is zeroed
            // before returning.
            if (fresh == null) {
                Arrays.fill(former, '\0');
                return;
            }
            runVault("Changing master password…", () -> {
                Vault reopened = null, rekeyed = null;
                try {
                    reopened = Vault.unlock(former, locker.read());
                    rekeyed = reopened.rekey(fresh);
                    locker.save(rekeyed, false);
                    return rekeyed;
                } catch (final Exception failure) {
                    // reopened is always locked here. rekeyed is locked only on failure, because
                    // on success it becomes the open vault.
                    if (rekeyed != null) rekeyed.lock();
                    throw failure;
                } finally {
                    if (reopened != null) reopened.lock();
                    Arrays.fill(fresh, '\0');
                    Arrays.fill(former, '\0');
                }
            }, "Couldn’t change password. Check your current password and device storage.",
                    "Master password changed. Make a new backup.");
        });
    }

    /**
     * Returns the typed password as a char array after clearing the field or fields, or null after
     * setting an error. Length counts code points, so 11 letters plus one emoji passes with 12. An
     * all-whitespace passphrase is rejected only when a confirmation field is given, that is, when
     * a new password is chosen.
     */
    private char[] readKey(final EditText input, final EditText confirmation) {
        final Editable typed = input.getText();
        if (Character.codePointCount(typed, 0, typed.length()) < Vault.MIN_MASTER) {
            input.setError("Use at least 12 characters.");
            return null;
        }
        if (confirmation != null && !TextUtils.equals(typed, confirmation.getText())) {
            confirmation.setError("The passwords don’t match.");
            return null;
        }
        if (confirmation != null) {
            boolean blank = true;
            for (int i = 0; i < typed.length(); i++)
                if (!Character.isWhitespace(typed.charAt(i))) {
                    blank = false;
                    break;
                }
            if (blank) {
                input.setError("Choose a passphrase with more than spaces.");
                return null;
            }
        }

        // Copying into a char array and clearing the Editable lets callers zero the only copy they
        // hold once done.
        final char[] value = new char[typed.length()];
        typed.getChars(0, typed.length(), value, 0);
        typed.clear();
        if (confirmation != null) confirmation.getText().clear();
        return value;
    }

    /**
     * Opens the system document picker: a create request with a timestamped file name for export,
     * or an open request for any MIME type for restore.
     */
    private void pick(final boolean create) {
        final Intent request = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
        request.addCategory(Intent.CATEGORY_OPENABLE);
        request.setType(create ? "application/octet-stream" : "*/*");
        if (create) request.putExtra(Intent.EXTRA_TITLE,
                "MyPassword-" + System.currentTimeMillis() + ".mypw");
        try {
            startActivityForResult(request, create ? EXPORT : RESTORE);
        } catch (final ActivityNotFoundException missing) {
            toast("No system file picker is available.");
        }
    }

    @Override
    protected void onActivityResult(final int request, final int result, final Intent data) {
        super.onActivityResult(request, result, data);
        // Results are ignored while a task runs, and only content URIs are accepted.
        if (result != RESULT_OK || data == null || busy) return;
        final Uri uri = data.getData();
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            toast("Please choose a document from device storage.");
            return;
        }

        // A restore is only taken when no vault file exists; login then shows the restore form.
        if (request == RESTORE && !locker.exists()) {
            restore = uri;
            login("");
        }
        if (request == EXPORT) {
            // Export locks first, then copies the stored encrypted file bytes as they are into the
            // document. Mode "wt" truncates any old content. The result toast is posted back to
            // the UI thread.
            lock("");
            IO.execute(() -> {
                try {
                    final byte[] bytes = locker.read();
                    try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                        if (out == null) throw new IOException();
                        out.write(bytes);
                        out.flush();
                    }
                    ui.post(() -> toast("Encrypted backup exported."));
                } catch (final Exception ignored) {
                    ui.post(() -> toast("Backup failed. Check the destination and try again."));
                }
            });
        }
    }

    /**
     * Adds, replaces or deletes one entry and saves. A null target adds replacement, a null
     * replacement deletes target, and both replace. New entries stop at 10,000.
     */
    private void persist(final Vault.Entry target, final Vault.Entry replacement) {
        final Vault vault = this.vault;
        if (busy || vault == null) return;
        if (target == null && vault.entries.size() >= Vault.MAX_ENTRIES) {
            toast("The vault is full.");
            return;
        }
        runVault("Saving…", () -> {
            // If target is no longer in the list, the task fails and runVault locks with the
            // failure text instead of saving.
            if (target != null && !vault.entries.remove(target)) throw new IOException();
            if (replacement != null) vault.entries.add(replacement);
            locker.save(vault, false);
            return vault;
        }, "Save could not be verified. Unlock to check your entries and available storage.",
                replacement == null ? "Login deleted." : "Login saved.");
    }

    /**
     * Runs caller on the IO thread behind a waiting screen. Any exception, or a null result,
     * counts as failure. session records the epoch so a lock during the task can be detected when
     * the result comes back. The idle timer is stopped for the duration.
     */
    private void runVault(final String operation, final Callable<Vault> caller, final String failure, final String success) {
        if (busy) return;
        busy = true;
        ui.removeCallbacks(timeout);
        final int session = epoch;
        waiting(operation);
        IO.execute(() -> {
            Vault result = null;
            try {
                result = caller.call();
            } catch (final Exception ignored) {
            }

            final Vault completed = result;
            ui.post(() -> {
                busy = false;
                // The vault was locked or the activity left while this was running.
                if (session != epoch || !active || isFinishing() || isDestroyed()) {
                    // A stale result is locked rather than shown. login is skipped only when the
                    // activity is going away.
                    if (completed != null) completed.lock();
                    if (!isFinishing() && !isDestroyed()) login("");
                    return;
                }
                if (completed == null) {
                    // A failure while a vault is open locks it, so the user must unlock and see
                    // what was really saved.
                    if (vault != null) lock(failure);
                    else login(failure);
                    return;
                }

                // persist returns the same vault object, so only a different result, e.g. after a
                // password change, locks the old one.
                if (vault != null && vault != completed) vault.lock();
                vault = completed;
                restore = null;
                query = "";
                favourites = false;
                home();
                if (!success.isEmpty()) toast(success);
            });
        });
    }

    private void waiting(final String message) {
        reset();
        back = null;
        top(null, null);

        add(page, new ProgressBar(this), 60);
        add(page, text(message, 16, -11310492, false), 15).setGravity(Gravity.CENTER);
    }

    /**
     * Locks and returns to login, or to a waiting screen while a task is still running. The epoch
     * bump makes that task's result be discarded when it arrives, and the discard path calls
     * login.
     */
    private void lock(final String notice) {
        epoch++;
        ui.removeCallbacks(timeout);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        final Vault previous = vault;
        vault = null;
        if (previous != null) {
            // While busy, the background task may still be using this vault. Queuing lock on the
            // single IO thread makes it run only after that task ends.
            if (busy) IO.execute(previous::lock);
            else previous.lock();
        }
        restore = null;
        favourites = false;
        query = "";
        back = null;
        if (busy) waiting("Finishing up…");
        else login(notice);
    }

    /**
     * Starts a fresh page whose back action is action. The top bar gets that action and a lock
     * action. The idle timer restarts with each new screen.
     */
    private void screen(final Runnable action) {
        reset();
        back = action;
        top(action, () -> lock(""));
        resetTimeout();
    }

    private void toTop() {
        frame.getChildAt(0).scrollTo(0, 0);
    }

    private void resetTimeout() {
        ui.removeCallbacks(timeout);
        // No timer while a task runs with no vault open, e.g. during unlock; it is set again once
        // the result is handled.
        if (active && (vault != null || !busy)) ui.postDelayed(timeout, IDLE);
    }

    private void info(final String title, final String words) {
        if (words.isEmpty()) return;
        label(title);
        final TextView value = add(page, text(words, 17, -15716568, false), 6);
        value.setBackground(shape(Color.WHITE, -2365985, 13));
        pad(value, 14, 14);
    }

    /**
     * Copies value under a fresh random label, marks it sensitive and sets a 30-second deadline. A
     * later copy replaces the label, so only the newest copy is cleared. The delayed check runs 50
     * ms after the deadline, so the elapsed-time test in expireClip has passed. If the window
     * lacks focus then, clearing waits until focus returns.
     */
    private void copy(final String value) {
        try {
            final ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            final String label = "MyPassword " + UUID.randomUUID();
            final ClipData clip = ClipData.newPlainText(label, value);
            final PersistableBundle flags = new PersistableBundle();

            flags.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(flags);
            clipboard.setPrimaryClip(clip);
            clipLabel = label;
            clipExpiry = SystemClock.elapsedRealtime() + 30_000;

            ui.postDelayed(this::expireClip, 30_050);
            toast("Copied. Clipboard history may keep a copy.");
        } catch (final RuntimeException failure) {
            toast("Clipboard unavailable.");
        }
    }
}
