/*
 * One test a job, each going through MainActivity's screens as a person would, with Launch's steps.
 */
package au.mimera.mypassword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * JUnit makes a new instance for each test and Robolectric a fresh application, so each test
 * starts with its own Launch and no vault file.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Has 21 characters, above the 12-character minimum that createsVaultAndRefusesWeakPasswords
     * checks.
     */
    private static final String MASTER = "correct horse battery";
    /**
     * Holds backup files outside the app's own storage; they are deleted after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Launch app = new Launch();

    /**
     * Plays the steps and returns the screen after the last one.
     */
    private String play(final String... steps) throws Exception {
        String screen = "";
        for (final String step : steps) screen = app.step(step);
        return screen;
    }

    /**
     * Creating a vault on a fresh install leaves it unlocked on its list page, where added expects
     * to start.
     */
    private String created() throws Exception {
        app.start();
        return play("type Master password = " + MASTER, "type Confirm master password = " + MASTER, "tap Create vault");
    }

    private String added(final String title, final String password) throws Exception {
        return play("tap Add login", "type Title = " + title, "type Password = " + password, "tap Save login");
    }

    /**
     * The line of screen that follows the line before.
     */
    private static String after(final String screen, final String before) {
        // Returns the line after the first line equal to before. For the lines "Close generator"
        // and "abc", with before "Close generator", it gives "abc". An absent or final line fails
        // the test.
        final String[] lines = screen.split("\n");
        for (int i = 0; i + 1 < lines.length; i++) if (lines[i].equals(before)) return lines[i + 1];
        throw new AssertionError(before + " not in\n" + screen);
    }

    /**
     * Uses Locker's file name inside the no-backup files directory, where the tests expect the app
     * to keep its vault.
     */
    private static File vaultFile() {
        return new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "vault.mypw");
    }

    @Test
    public void createsVaultAndRefusesWeakPasswords() throws Exception {
        String screen = app.start();
        assertTrue(screen.contains("OFFLINE VAULT\nCreate your vault"));
        // "short pass" has 10 characters, two short of the minimum, hence the ten bullets.
        screen = play("type Master password = short pass", "type Confirm master password = short pass", "tap Create vault");
        assertTrue(screen.contains("[Master password: ••••••••••] ! Use at least 12 characters."));
        screen = play("type Master password = " + MASTER, "type Confirm master password = correct horse batterx",
                "tap Create vault");
        assertTrue(screen.contains("! The passwords don’t match."));
        // Twelve spaces reach the length yet are refused because they hold nothing else.
        screen = play("type Master password = " + " ".repeat(12), "type Confirm master password = " + " ".repeat(12),
                "tap Create vault");
        assertTrue(screen.contains("! Choose a passphrase with more than spaces."));
        assertFalse(vaultFile().exists());
        screen = play("type Master password = " + MASTER, "type Confirm master password = " + MASTER, "tap Create vault");
        assertTrue(screen.contains("My vault\n0 saved logins    ·    0 favourites"));
        assertTrue(screen.contains("Save your first login"));
        assertTrue(vaultFile().exists());
    }

    @Test
    public void unlocksOnlyWithTheRightPassword() throws Exception {
        created();
        added("Mail", "mail-password");
        String screen = play("leave", "return");
        assertTrue(screen.contains("Welcome back"));
        screen = play("type Master password = wrong horse battery", "tap Unlock");
        assertTrue(screen.contains("Couldn’t unlock. Check your master password or the vault file."));
        screen = play("type Master password = " + MASTER, "tap Unlock");
        assertTrue(screen.contains("1 saved login") && screen.contains("Mail"));
    }

    @Test
    public void restoresBackupOnFreshInstall() throws Exception {
        // The backup is built with Vault and written as its snapshot bytes, the form Locker.save
        // writes, so restore is tested on a file the app never created.
        final Vault vault = Vault.create(MASTER.toCharArray());
        vault.entries.add(new Vault.Entry("id", "Bank", "me", "pin-1234", "", "", false, 1));
        final File backup = folder.newFile("backup.mypw");
        try (FileOutputStream out = new FileOutputStream(backup)) {
            out.write(vault.snapshot());
        }
        app.start();
        // Picking the file opens a restore page that asks for the backup's password; nothing is
        // restored yet.
        String screen = play("tap Restore encrypted backup", "pick " + backup);
        assertTrue(screen.contains("ENCRYPTED BACKUP\nRestore your vault"));
        // Cancel and, on the next line, Back both drop the picked file and return to vault
        // creation.
        assertTrue(play("tap Cancel restore").contains("Create your vault"));
        assertTrue(play("tap Restore encrypted backup", "pick " + backup, "back").contains("Create your vault"));
        screen = play("tap Restore encrypted backup", "pick " + backup, "type Master password = wrong horse battery",
                "tap Restore vault");
        assertTrue(screen.contains("Couldn’t restore. Check the file and its original password."));
        screen = play("type Master password = " + MASTER, "tap Restore vault");
        assertTrue(screen.contains("1 saved login") && screen.contains("Bank") && screen.contains("Toast: Backup restored."));
        // Locking after the restore leads to the unlock page, so the restored vault now stands as
        // the device's vault.
        assertTrue(play("tap Lock").contains("Welcome back"));
    }

    @Test
    public void exportsTheVaultFileAsItIs() throws Exception {
        created();
        added("Mail", "mail-password");
        // Exporting opens a save picker, and the app behind it shows its locked page.
        String screen = play("tap Settings", "tap Export encrypted backup");
        assertTrue(screen.contains("Welcome back"));
        assertTrue(screen.contains("Picker: android.intent.action.CREATE_DOCUMENT MyPassword-"));
        final File backup = folder.newFile("backup.mypw");
        screen = play("pick " + backup);
        assertTrue(screen.contains("Toast: Encrypted backup exported."));
        // The backup must equal the vault file byte for byte rather than being a fresh encryption.
        assertArrayEquals(Files.readAllBytes(vaultFile().toPath()), Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void listsSearchesSortsAndPages() throws Exception {
        // 72 numbered items plus cherry, banana and Apple make 75 logins, two of them favourites.
        // %02d pads to Item 01, so text order matches number order.
        final Vault vault = Vault.create(MASTER.toCharArray());
        for (int i = 1; i <= 72; i++)
            vault.entries.add(new Vault.Entry("i" + i, String.format("Item %02d", i), "", "pw", "", "", false, 1));
        vault.entries.add(new Vault.Entry("c", "cherry", "zed", "pw", "shop.example", "", false, 1));
        vault.entries.add(new Vault.Entry("b", "banana", "", "pw", "", "", true, 1));
        vault.entries.add(new Vault.Entry("a", "Apple", "", "pw", "", "", true, 1));
        // The vault file is written directly with first set to true, so the app starts on its
        // unlock page.
        new Locker(vaultFile().getParentFile()).save(vault, true);
        app.start();
        String screen = play("type Master password = " + MASTER, "tap Unlock");
        assertTrue(screen.contains("75 saved logins    ·    2 favourites"));
        // The first page of 30 holds Apple, banana and cherry, each under its letter heading, then
        // Item 01 to Item 27. Apple comes before banana despite its capital.
        assertTrue(screen.contains("1–30 of 75\nA\nApple\nLogin\n★   ›\nB\nbanana\nLogin\n★   ›\nC\ncherry\nzed\n›\nI\nItem 01"));
        assertFalse(screen.contains("Item 28") || screen.contains("Previous"));
        screen = play("tap Next");
        // Page two covers 31–60, Item 28 to Item 57, with both Previous and Next.
        assertTrue(screen.contains("31–60 of 75\nI\nItem 28") && screen.contains("Item 57\nLogin\n›\nPrevious\nNext"));
        screen = play("tap Next");
        // Page three holds the last 15, Item 58 to Item 72, with no Next.
        assertTrue(screen.contains("61–75 of 75") && screen.contains("Item 72\nLogin\n›\nPrevious\n"));
        assertFalse(screen.contains("Next"));
        assertTrue(play("tap Previous").contains("31–60 of 75"));
        // ZED finds cherry through its username zed, whatever the case, and a search result shows
        // no page range.
        screen = play("type Search vault = ZED");
        assertTrue(screen.contains("cherry") && !screen.contains("Apple") && !screen.contains("of 75"));
        screen = play("type Search vault = shop.");
        assertTrue(screen.contains("cherry") && !screen.contains("Item 01"));
        assertTrue(play("type Search vault = nothing like it").contains("No matching logins"));
        // The empty text clears the search; Favourites only then leaves Apple and banana.
        screen = play("type Search vault = ", "tap Favourites only");
        assertTrue(screen.contains("Apple") && screen.contains("banana") && !screen.contains("cherry"));
    }

    @Test
    public void addsLoginWithGeneratedPassword() throws Exception {
        created();
        String screen = play("tap Add login", "tap Save login");
        assertTrue(screen.contains("[Title: ] ! Enter a title."));
        screen = play("type Title = Mail", "tap Save login");
        assertTrue(screen.contains("[Password: ] ! Enter or generate a password."));
        screen = play("tap Generate");
        // The generated password is the line printed right after Close generator.
        final String generated = after(screen, "Close generator");
        screen = play("tap Use password");
        // Using it fills Password with a masked value of the same length.
        assertTrue(screen.contains("[Password: " + "•".repeat(generated.length()) + "]"));
        screen = play("type Username or email = me@example.com", "tap Favourite", "tap Save login");
        assertTrue(screen.contains("Toast: Login saved."));
        assertTrue(screen.contains("1 saved login    ·    1 favourite") && screen.contains("Mail\nme@example.com\n★   ›"));
        assertTrue(play("tap Mail", "tap Show").contains("Password\n" + generated + "\nHide"));
    }

    @Test
    public void detailShowsCopiesAndClearsTheCopy() throws Exception {
        created();
        play("tap Add login", "type Title = Mail", "type Username or email = me@example.com",
                "type Password = mail-password", "type Website = mail.example", "type Notes = spare key", "tap Save login");
        String screen = play("tap Mail");
        // The hidden password prints as 12 bullets although mail-password has 13 characters, so
        // the detail's mask does not follow the password's length.
        assertTrue(screen.contains("me@example.com\nCopy username\nPassword\n••••••••••••\nShow"));
        assertTrue(screen.contains("Website\nmail.example\nNotes\nspare key"));
        assertTrue(play("tap Show").contains("mail-password\nHide"));
        assertTrue(play("tap Hide").contains("••••••••••••\nShow"));
        assertTrue(play("tap Copy username").endsWith("Clipboard: me@example.com"));
        screen = play("tap Copy password");
        assertTrue(screen.contains("Toast: Copied.") && screen.endsWith("Clipboard: mail-password"));
        // After 29 seconds of looper time the copy is still there; after two more, 31 in all, the
        // clipboard is empty.
        assertTrue(play("wait 29").endsWith("Clipboard: mail-password"));
        assertTrue(play("wait 2").endsWith("Clipboard: "));
    }

    @Test
    public void editReplacesTheSameEntry() throws Exception {
        created();
        added("Mail", "mail-password");
        // Back on an edited form asks before discarding. Discard returns to the detail with the
        // title unchanged.
        String screen = play("tap Mail", "tap Edit", "type Title = Changed", "back");
        assertTrue(screen.contains("Dialog:\nDiscard changes?"));
        screen = play("tap Discard");
        assertTrue(screen.contains("Updated") && screen.contains("Mail\n"));
        screen = play("tap Edit", "type Title = Post", "tap Save login");
        assertTrue(screen.contains("1 saved login") && screen.contains("Post") && !screen.contains("Mail"));
        // Decrypting the saved file shows a single entry titled Post, so the edit replaced the
        // login instead of adding a second.
        final Vault stored = Vault.unlock(MASTER.toCharArray(), Files.readAllBytes(vaultFile().toPath()));
        assertEquals(1, stored.entries.size());
        assertEquals("Post", stored.entries.get(0).title);
    }

    @Test
    public void deletesOnlyWhenConfirmed() throws Exception {
        created();
        added("Mail", "mail-password");
        String screen = play("tap Mail", "tap Delete");
        assertTrue(screen.contains("Dialog:\nDelete this login?"));
        assertTrue(play("tap Cancel").contains("Edit\nDelete"));
        // The first tap hits the page's Delete. With the dialog then shown, find picks the
        // dialog's Delete.
        screen = play("tap Delete", "tap Delete");
        assertTrue(screen.contains("Toast: Login deleted.") && screen.contains("0 saved logins"));
    }

    @Test
    public void generatorMakesCopiesAndUsesPasswords() throws Exception {
        created();
        String screen = play("tap Generator");
        final String first = after(screen, "Generate a different password for each account.");
        // The first password has 20 characters while the length bar reads 12; below, setting the
        // bar to 56 gives 64 characters.
        assertEquals(20, first.length());
        assertTrue(screen.contains("20 characters\n[Password length: 12]"));
        screen = play("tap Regenerate");
        assertFalse(first.equals(after(screen, "Generate a different password for each account.")));
        screen = play("type Password length = 56");
        assertEquals(64, after(screen, "Generate a different password for each account.").length());
        // Clearing uppercase, numbers and symbols leaves lowercase only. The labels must match
        // exactly, their two spaces included.
        screen = play("tap Uppercase  A–Z", "tap Numbers  0–9", "tap Symbols  !#$");
        assertTrue(after(screen, "Generate a different password for each account.").matches("[a-z]{64}"));
        // Clearing the last remaining type is refused: its box stays ticked and a toast explains
        // why.
        screen = play("tap Lowercase  a–z");
        assertTrue(screen.contains("[x] Lowercase  a–z") && screen.contains("Toast: Select at least one character type."));
        final String last = after(screen, "Generate a different password for each account.");
        assertTrue(play("tap Copy password").endsWith("Clipboard: " + last));
        screen = play("tap Use in new login", "type Title = Fresh", "tap Save login", "tap Fresh", "tap Show");
        assertTrue(screen.contains("Password\n" + last + "\nHide"));
    }

    @Test
    public void clearsLastCopyAtOnce() throws Exception {
        created();
        added("Mail", "mail-password");
        assertTrue(play("tap Mail", "tap Copy password").endsWith("Clipboard: mail-password"));
        // Clear my last copy empties the clipboard at once, without waiting for the timer.
        assertTrue(play("back", "tap Settings", "tap Clear my last copy").endsWith("Clipboard: "));
    }

    @Test
    public void changesMasterPassword() throws Exception {
        created();
        added("Mail", "mail-password");
        // A wrong current password fails the change, and the app is then on its locked page.
        String screen = play("tap Settings", "tap Change master password", "type Current master password = wrong horse battery",
                "type New master password = another long password", "type Confirm new password = another long password",
                "tap Change master password");
        assertTrue(screen.contains("Couldn’t change password. Check your current password and device storage."));
        assertTrue(screen.contains("Welcome back"));
        play("type Master password = " + MASTER, "tap Unlock", "tap Settings", "tap Change master password",
                "type Current master password = " + MASTER, "type New master password = another long password",
                "type Confirm new password = another long password");
        screen = play("tap Change master password");
        assertTrue(screen.contains("Toast: Master password changed. Make a new backup.") && screen.contains("Mail"));
        // After the change the old password no longer unlocks, and the new one does.
        assertTrue(play("tap Lock", "type Master password = " + MASTER, "tap Unlock").contains("Couldn’t unlock."));
        assertTrue(play("type Master password = another long password", "tap Unlock").contains("1 saved login"));
    }

    @Test
    public void locksOnLockLeaveIdleAndBack() throws Exception {
        created();
        assertTrue(play("tap Settings", "tap Lock").contains("Welcome back"));
        play("type Master password = " + MASTER, "tap Unlock");
        assertTrue(play("leave", "return").contains("Welcome back"));
        play("type Master password = " + MASTER, "tap Unlock");
        // 119 idle seconds keep the vault open. Two more pass the two-minute limit and lock it
        // with a note.
        assertTrue(play("wait 119").contains("My vault"));
        assertTrue(play("wait 2").contains("Locked after two minutes of inactivity.\nMaster password"));
        play("type Master password = " + MASTER, "tap Unlock");
        assertTrue(play("back").contains("Welcome back"));
    }
}
