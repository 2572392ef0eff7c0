/*
 * Keeps the one encrypted vault file in the directory it is given. save writes a snapshot into a
 * temporary file beside it, syncs it to disk and only then renames it over the vault file, so a
 * crash leaves either the old vault or the new one, never half of one. All calls come from
 * MainActivity's single background thread.
 */
package au.mimera.mypassword;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

final class Locker {
    private final File file, temp;

    Locker(final File dir) {
        file = new File(dir, "vault.mypw");
        temp = new File(dir, "vault.mypw.tmp");
    }

    boolean exists() {
        return file.isFile();
    }

    byte[] read() throws IOException {
        return bounded(new FileInputStream(file));
    }

    /**
     * Writes vault's snapshot over the vault file. With first, an existing file is never
     * replaced and the save fails instead.
     */
    void save(final Vault vault, final boolean first) throws IOException, GeneralSecurityException {
        final byte[] bytes = vault.snapshot();
        if (first && file.exists()) throw new IOException("A vault file already exists");
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(bytes);
                out.getFD().sync();
            }
            if (!temp.renameTo(file)) throw new IOException("Couldn't replace the vault file");
        } finally {
            temp.delete();
        }
    }

    /**
     * Reads all of in and closes it. A null stream, as ContentResolver.openInputStream may give,
     * and one longer than Vault.MAX_BYTES are refused.
     */
    static byte[] bounded(final InputStream in) throws IOException {
        if (in == null) throw new IOException("No stream to read");
        try (InputStream source = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                if (out.size() > Vault.MAX_BYTES) throw new IOException("File too large");
            }
            return out.toByteArray();
        }
    }
}
