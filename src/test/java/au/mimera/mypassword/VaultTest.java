/*
 * The rules that the vault file rests on: Vault's encryption and generator, and Locker's limits.
 */
package au.mimera.mypassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class VaultTest {
    /**
     * One master password shared by every test, used both to create vaults and to unlock their
     * snapshots.
     */
    private static final char[] MASTER = "correct horse battery".toCharArray();
    /**
     * Gives each test its own empty directory, so the Locker in the save test never finds a vault
     * file left by another run.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static Vault withEntry() throws GeneralSecurityException {
        final Vault vault = Vault.create(MASTER);
        // The password field "secret" is what the unlock test reads back to prove the round trip
        // kept the entry intact.
        vault.entries.add(new Vault.Entry("id", "Mail", "me", "secret", "mail.example", "", true, 7));
        return vault;
    }

    @Test
    public void wrongPasswordOrChangedByteRefusesUnlock() throws Exception {
        final byte[] blob = withEntry().snapshot();
        assertEquals("secret", Vault.unlock(MASTER, blob).entries.get(0).password);
        assertThrows(GeneralSecurityException.class, () -> Vault.unlock("wrong horse battery".toCharArray(), blob));
        // Flips one bit at byte 20 and at the final byte; each altered copy must be refused with
        // GeneralSecurityException, just like the wrong password.
        for (final int at : new int[]{20, blob.length - 1}) {
            final byte[] changed = blob.clone();
            changed[at] ^= 1;
            assertThrows(GeneralSecurityException.class, () -> Vault.unlock(MASTER, changed));
        }
    }

    @Test
    public void rekeyLeavesOldPasswordUnableToOpen() throws Exception {
        // rekey returns a vault, so the snapshot taken here is sealed under the new password only.
        final byte[] blob = withEntry().rekey("another long password".toCharArray()).snapshot();
        assertThrows(GeneralSecurityException.class, () -> Vault.unlock(MASTER, blob));
        assertEquals("Mail", Vault.unlock("another long password".toCharArray(), blob).entries.get(0).title);
    }

    @Test
    public void generateHonoursLengthAndClasses() {
        // With only digits and symbols chosen, all 64 characters must fall in that set, so no
        // letter may appear.
        assertTrue(Vault.generate(64, false, false, true, true).matches("[0-9!@#$%^&*()\\-_=+\\[\\]{}:,.?/~]{64}"));
        final String all = Vault.generate(8, true, true, true, true);
        // Even at length 8, each of the four chosen classes must appear at least once.
        assertTrue(all.matches(".*[A-Z].*") && all.matches(".*[a-z].*") && all.matches(".*[0-9].*")
                && all.matches(".*[^A-Za-z0-9].*") && all.length() == 8);
        assertThrows(IllegalArgumentException.class, () -> Vault.generate(20, false, false, false, false));
    }

    @Test
    public void boundedRefusesNullAndOversizedStreams() throws Exception {
        assertThrows(IOException.class, () -> Locker.bounded(null));
        // The limit is inclusive: MAX_BYTES + 1 bytes is refused, while exactly MAX_BYTES is read
        // in full.
        assertThrows(IOException.class, () -> Locker.bounded(new ByteArrayInputStream(new byte[Vault.MAX_BYTES + 1])));
        assertEquals(Vault.MAX_BYTES, Locker.bounded(new ByteArrayInputStream(new byte[Vault.MAX_BYTES])).length);
    }

    @Test
    public void firstSaveNeverReplacesAVault() throws Exception {
        final Locker locker = new Locker(folder.getRoot());
        locker.save(withEntry(), true);
        final byte[] stored = locker.read();
        // Passing true marks a first save, which must fail once a vault exists, so the stored
        // single entry survives.
        assertThrows(IOException.class, () -> locker.save(Vault.create(MASTER), true));
        assertEquals(1, Vault.unlock(MASTER, locker.read()).entries.size());
        locker.save(Vault.create(MASTER), false);
        assertEquals(0, Vault.unlock(MASTER, locker.read()).entries.size());
        // A vault with no entries snapshots smaller than one holding an entry.
        assertTrue(stored.length > locker.read().length);
    }
}
