/*
 * Keeps a list of password entries in memory and stores them as one blob encrypted with AES-GCM,
 * under a 256-bit key derived from the master password with PBKDF2-HMAC-SHA256. The blob is a
 * 40-byte header (magic, version, rounds, salt, nonce), then the ciphertext and a 16-byte tag. The
 * header is authenticated as associated data. unlock parses the header, derives the key, decrypts
 * and decodes. snapshot sizes and validates the entries with encodedSize, then writes the header,
 * encodes the entries and encrypts them. A null key marks the vault as locked, which lock sets,
 * and requireOpen guards snapshot and rekey with it.
 */
package au.mimera.mypassword;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Vault {
    /**
     * MAX_BYTES caps the whole blob, header and tag included, in both unlock and encodedSize.
     */
    public static final int MAX_BYTES = 8 * 1024 * 1024, MAX_ENTRIES = 10_000;
    public static final int MIN_MASTER = 12, MAX_MASTER = 1024;
    /**
     * HEADER is 4+4+4+SALT+NONCE = 40 bytes, and TAG matches the 128-bit GCM tag set in cipher.
     */
    private static final int MAGIC = 0x4d595057, VERSION = 1, ROUNDS = 600_000, SALT = 16, NONCE = 12, TAG = 16, HEADER = 40;
    /**
     * The caps are indexed in the order of Entry.fields() (id, title, username, password, website,
     * notes). Each is a maximum UTF-8 byte count, and encodedSize also uses it as a maximum char
     * count.
     */
    private static final int[] LIMITS = {128, 64 * 1024, 64 * 1024, 64 * 1024, 64 * 1024, 1024 * 1024};
    private static final SecureRandom RNG = new SecureRandom();
    public final ArrayList<Entry> entries = new ArrayList<>();
    private final byte[] salt;
    private byte[] key;

    private Vault(char[] master, byte[] salt) throws GeneralSecurityException {
        if (master == null || master.length < MIN_MASTER || master.length > MAX_MASTER)
            throw new GeneralSecurityException("Invalid master password length");
        // Rejects NUL, a lone low surrogate, and a high surrogate not followed by a low one. After
        // a valid pair the index skips the low half. Length limits count chars, so one surrogate
        // pair counts as 2.
        for (int i = 0; i < master.length; i++) {
            char c = master[i];
            if (c == 0 || Character.isLowSurrogate(c) || Character.isHighSurrogate(c) &&
                    (i + 1 == master.length || !Character.isLowSurrogate(master[i + 1])))
                throw new GeneralSecurityException("Invalid master password encoding");
            if (Character.isHighSurrogate(c)) i++;
        }
        this.salt = salt;
        PBEKeySpec spec = new PBEKeySpec(master, salt, ROUNDS, 256);
        try {
            key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * A new Cipher is built for each call. The AAD is the first HEADER bytes of the given array,
     * so changing any header byte makes decryption fail the tag check.
     */
    private Cipher cipher(int mode, byte[] nonce, byte[] aad) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        c.updateAAD(aad, 0, HEADER);
        return c;
    }

    public static Vault create(char[] master) throws GeneralSecurityException {
        byte[] salt = new byte[SALT];
        RNG.nextBytes(salt);
        return new Vault(master, salt);
    }

    /**
     * The plaintext is an int entry count, then for each entry six fields of int length plus UTF-8
     * bytes, then one flag byte and a long timestamp. For example, an entry whose id is "a" and
     * whose other fields are empty takes 6*4+1+1+8 = 35 bytes.
     */
    private void decode(ByteBuffer in) throws IOException {
        int n = in.getInt();
        if (n < 0 || n > MAX_ENTRIES) throw new IOException("Invalid entry count");
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < n; i++) {
            String[] values = new String[LIMITS.length];
            for (int j = 0; j < values.length; j++) {
                // Checked by hand so a short buffer raises IOException rather than
                // BufferUnderflowException.
                if (in.remaining() < 4) throw new IOException("Missing length");
                int len = in.getInt();
                if (len < 0 || len > LIMITS[j] || len > in.remaining()) throw new IOException("Invalid field size");
                // Needs `in` to wrap a whole array from offset 0, as unlock's
                // ByteBuffer.wrap(plain) does. Malformed UTF-8 throws CharacterCodingException,
                // which is an IOException.
                ByteBuffer view = ByteBuffer.wrap(in.array(), in.position(), len);
                CharBuffer text = StandardCharsets.UTF_8.newDecoder().decode(view);
                try {
                    values[j] = text.toString();
                } finally {
                    // Wipes the decoded chars once they have been copied into the String.
                    if (text.hasArray()) Arrays.fill(text.array(), '\0');
                }
                ((Buffer) in).position(in.position() + len);
            }
            // Ids must be non-empty and unique. The 9 bytes are the flag byte and the modified
            // long.
            if (values[0].isEmpty() || !ids.add(values[0]) || in.remaining() < 9)
                throw new IOException("Invalid entry");
            byte fav = in.get();
            if (fav != 0 && fav != 1) throw new IOException("Invalid flag");
            entries.add(new Entry(values[0], values[1], values[2], values[3], values[4], values[5],
                    fav == 1, in.getLong()));
        }
        // Leftover bytes are rejected, so the count must describe the plaintext exactly.
        if (in.hasRemaining()) throw new IOException("Unexpected trailing bytes");
    }

    /**
     * Computes the exact plaintext length and enforces the same rules decode does, so a snapshot
     * decodes again. This is 4 bytes for the count, 9 per entry, and 4 plus the UTF-8 length per
     * field.
     */
    private int encodedSize() throws IOException {
        if (entries.size() > MAX_ENTRIES) throw new IOException("Too many entries");
        int bytes = 4;
        HashSet<String> ids = new HashSet<>();
        for (Entry e : entries) {
            if (e == null || e.id == null || e.id.isEmpty() || !ids.add(e.id))
                throw new IOException("Invalid entry ID");
            bytes += 9;
            int i = 0;
            for (String s : e.fields()) {
                int max = LIMITS[i++], n = 0;
                // The char count is a cheap first check, because a field's UTF-8 byte count is
                // never below its char count.
                if (s == null || s.length() > max) throw new IOException("Invalid field");
                for (int j = 0; j < s.length(); ) {
                    char c = s.charAt(j);
                    if (Character.isHighSurrogate(c)) {
                        if (++j == s.length() || !Character.isLowSurrogate(s.charAt(j)))
                            throw new IOException("Invalid UTF-16");
                        n += 4;
                    } else if (Character.isLowSurrogate(c)) throw new IOException("Invalid UTF-16");
                    else n += c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
                    j++;
                }
                if (n > max) throw new IOException("Field too large");
                bytes += 4 + n;
                // Keeps HEADER + bytes + TAG within MAX_BYTES, and is checked after every field.
                if (bytes > MAX_BYTES - TAG - HEADER) throw new IOException("Vault too large");
            }
        }
        return bytes;
    }

    /**
     * Always includes upper case, lower case and digits.
     */
    public static String generate(int len, boolean symbols) {
        return generate(len, true, true, true, symbols);
    }

    /**
     * The minimum of 4 leaves room for one character from each of the four classes. With all
     * classes selected the pool has 26+26+10+24 = 86 characters.
     */
    public static String generate(int len, boolean upper, boolean lower, boolean digits, boolean symbols) {
        if (len < 4 || len > 256) throw new IllegalArgumentException("Invalid length");
        String[] sets = {"ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz",
                "0123456789", "!@#$%^&*()-_=+[]{}:,.?/~"};
        boolean[] use = {upper, lower, digits, symbols};
        StringBuilder pool = new StringBuilder();
        for (int i = 0; i < 4; i++) if (use[i]) pool.append(sets[i]);
        if (pool.length() == 0) throw new IllegalArgumentException("Select a character class");
        char[] out = new char[len];
        try {
            // Regenerate until every selected class appears at least once
            retry:
            while (true) {
                // Each character is drawn uniformly from the pool, and the whole string is redrawn
                // until every selected class appears. The sets share no characters, so indexOf
                // identifies the class.
                for (int i = 0; i < len; i++) out[i] = pool.charAt(RNG.nextInt(pool.length()));
                for (int i = 0; i < 4; i++) {
                    if (!use[i]) continue;
                    boolean good = false;
                    for (char c : out) {
                        if (sets[i].indexOf(c) >= 0) {
                            good = true;
                            break;
                        }
                    }
                    if (!good) continue retry;
                }
                return new String(out);
            }
        } finally {
            // Wipes the char array after the String has been built from it.
            Arrays.fill(out, '\0');
        }
    }

    private void requireOpen() {
        if (key == null) throw new IllegalStateException("Vault locked");
    }

    /**
     * The minimum is 40+16+4 = 60 bytes: the header, the tag and the entry count. The stored
     * rounds value must equal ROUNDS, and the constructor validates the master password before any
     * decryption.
     */
    public static Vault unlock(char[] master, byte[] blob) throws GeneralSecurityException, IOException {
        // Header, tag and the entry count at minimum
        if (blob == null || blob.length < HEADER + TAG + 4 || blob.length > MAX_BYTES)
            throw new IOException("Invalid vault size");
        ByteBuffer in = ByteBuffer.wrap(blob);
        if (in.getInt() != MAGIC || in.getInt() != VERSION || in.getInt() != ROUNDS)
            throw new IOException("Unsupported vault");
        byte[] salt = new byte[SALT], nonce = new byte[NONCE];
        in.get(salt).get(nonce);
        Vault v = new Vault(master, salt);
        byte[] plain = null;
        try {
            // The ciphertext and tag are every byte after HEADER. A wrong password or changed data
            // makes doFinal throw.
            plain = v.cipher(Cipher.DECRYPT_MODE, nonce, blob).doFinal(blob, HEADER, blob.length - HEADER);
            v.decode(ByteBuffer.wrap(plain));
        } catch (Throwable e) {
            // On any failure the plaintext is wiped and the partly built vault is locked, which
            // clears the key and any decoded entries, before the exception is rethrown.
            if (plain != null) Arrays.fill(plain, (byte) 0);
            v.lock();
            throw e;
        }
        if (plain != null) Arrays.fill(plain, (byte) 0);
        return v;
    }

    /**
     * Synchronized with snapshot and rekey, although the public entries list itself has no
     * locking.
     */
    public synchronized void lock() {
        if (key != null) Arrays.fill(key, (byte) 0);
        key = null;
        entries.clear();
    }

    /**
     * Derives a new key with a fresh salt. The new vault holds the same Entry objects, and this
     * vault stays unlocked.
     */
    public synchronized Vault rekey(char[] newMaster) throws GeneralSecurityException {
        requireOpen();
        Vault copy = Vault.create(newMaster);
        copy.entries.addAll(entries);
        return copy;
    }

    /**
     * Each call draws a fresh nonce but reuses this vault's salt and key. The header must be in
     * out before cipher(), because the AAD is read from out's first 40 bytes.
     */
    public synchronized byte[] snapshot() throws GeneralSecurityException, IOException {
        requireOpen();
        byte[] nonce = new byte[NONCE];
        RNG.nextBytes(nonce);
        int plainLen = encodedSize();
        byte[] out = new byte[HEADER + plainLen + TAG];
        ByteBuffer.wrap(out).putInt(MAGIC).putInt(VERSION).putInt(ROUNDS).put(salt).put(nonce);
        byte[] plain = new byte[plainLen];
        try {
            ByteBuffer b = ByteBuffer.wrap(plain).putInt(entries.size());
            for (Entry e : entries) {
                for (String s : e.fields()) {
                    byte[] raw = s.getBytes(StandardCharsets.UTF_8);
                    try {
                        b.putInt(raw.length).put(raw);
                    } finally {
                        Arrays.fill(raw, (byte) 0);
                    }
                }
                b.put((byte) (e.favourite ? 1 : 0)).putLong(e.modified);
            }
            // Catches any drift between encodedSize and the bytes actually written.
            if (b.hasRemaining()) throw new IOException("Inconsistent vault size");
            int n = cipher(Cipher.ENCRYPT_MODE, nonce, out)
                    .doFinal(plain, 0, plainLen, out, HEADER);
            // GCM output is plainLen + TAG bytes, written at offset HEADER.
            if (n != out.length - HEADER) throw new GeneralSecurityException("Invalid ciphertext size");
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        return out;
    }

    /**
     * The no-argument constructor gives a random UUID id, empty text fields, not favourite, and
     * the current time in milliseconds.
     */
    public static final class Entry {
        public String id, title, username, password, website, notes;
        public boolean favourite;
        public long modified;

        public Entry() {
            this(UUID.randomUUID().toString(), "", "", "", "", "", false, System.currentTimeMillis());
        }

        public Entry(String id, String title, String username, String password, String website, String notes, boolean favourite, long modified) {
            this.id = id;
            this.title = title;
            this.username = username;
            this.password = password;
            this.website = website;
            this.notes = notes;
            this.favourite = favourite;
            this.modified = modified;
        }

        /**
         * The order must match LIMITS and the encoded layout that decode reads.
         */
        private String[] fields() {
            return new String[]{id, title, username, password, website, notes};
        }
    }
}
