/*
 * Keeps typed values as encrypted strings in one SharedPreferences file. Each write goes through
 * Editor.put, which tags the value with a type letter and seals it with AES-GCM under the SHA-256
 * digest of the password. It then stores it as Base64 under "enc." plus the key. Each getter goes
 * through read, which decrypts, checks the letter and strips the tag before parsing. Changes
 * queued on an Editor reach the file only through its apply or commit.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Preferences whose values are kept encrypted (AES-GCM under a key made from the given password)
 * in a SharedPreferences file of the given name, under their key prefixed with "enc.", so plain
 * entries of the same file stay apart. Each value remembers its type: reading it as another type
 * throws ClassCastException, as SharedPreferences does.
 */
public class EncryptedPreferences {

    private static final String PREFIX = "enc.";
    /**
     * GCM nonce size in bytes: encrypt writes that many bytes in front of the ciphertext and
     * decrypt reads the same count back, so both sides must agree.
     */
    private static final int IV_LENGTH = 12;

    private final SharedPreferences prefs;
    private final SecretKeySpec key;
    /**
     * Gives each encrypt call a fresh nonce, so writing the same value twice stores different
     * text.
     */
    private final SecureRandom random = new SecureRandom();

    public EncryptedPreferences(Context context, String password, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            // SHA-256 yields 32 bytes, so the key is AES-256. The same password always gives the
            // same key, and values sealed under another password fail to decrypt and read as their
            // defaults.
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            // MessageDigest must support SHA-256 on every Java platform, so this only wraps a
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    public Editor edit() {
        // Each call wraps a new platform editor, so changes made on two Editors are applied
        // separately.
        return new Editor(prefs.edit());
    }

    public String getString(String key, String defaultValue) {
        // read returns null both when the key is absent and when its value does not decrypt, so
        // both cases give the default.
        String value = read(key, 's');
        return value == null ? defaultValue : value;
    }

    public int getInt(String key, int defaultValue) {
        String value = read(key, 'i');
        // The tag check in read means the text came from putInt and parses; for example,
        // putInt("n", 5) stores "i:5" sealed, and this returns 5.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = read(key, 'l');
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public float getFloat(String key, float defaultValue) {
        String value = read(key, 'f');
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = read(key, 'b');
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** A new set each call, so the caller may change it. */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        String value = read(key, 'S');
        // A stored text that is not a JSON array also gives the default instead of an exception.
        if (value == null) return defaultValue;
        Set<String> set = new HashSet<>();
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
        } catch (JSONException e) {
            return defaultValue;
        }
        return set;
    }

    /** Every encrypted entry by its key, each value in its text form. */
    public Map<String, String> getAll() {
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Skips plain entries, and any value under the prefix that is not a string.
            if (entry.getKey().startsWith(PREFIX) && entry.getValue() instanceof String) {
                String plain = decrypt((String) entry.getValue());
                // Drops entries that do not decrypt. substring(2) strips the type letter and
                // colon, so an int 5 appears as "5" and its type is not kept.
                if (plain != null) all.put(entry.getKey().substring(PREFIX.length()), plain.substring(2));
            }
        }
        return all;
    }

    private String read(String key, char type) {
        String stored = prefs.getString(PREFIX + key, null);
        String plain = stored == null ? null : decrypt(stored);
        if (plain == null) return null;
        // For example, a value put with putInt and read with getString carries 'i', not 's', and
        // throws here instead of returning "5".
        if (plain.charAt(0) != type) {
            throw new ClassCastException("'" + key + "' is no value of type " + type);
        }
        return plain.substring(2);
    }

    private String encrypt(char type, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit authentication tag, which doFinal appends to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal((type + ":" + value).getBytes(StandardCharsets.UTF_8));
            // Layout: the nonce first, then the ciphertext with its tag; decrypt splits at
            // IV_LENGTH.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // null when the value was not sealed under this key (another key, or damaged)
    private String decrypt(String stored) {
        try {
            // Text that is not Base64 throws IllegalArgumentException, which is caught below.
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            // doFinal checks the tag first; a changed byte or another key throws
            // AEADBadTagException, a GeneralSecurityException, so the result is null.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Changes that are written together by apply or commit. */
    public class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        private Editor put(String key, char type, String value) {
            // A null value removes the entry instead of storing it.
            if (value == null) {
                editor.remove(PREFIX + key);
            } else {
                editor.putString(PREFIX + key, encrypt(type, value));
            }
            return this;
        }

        public Editor putString(String key, String value) {
            return put(key, 's', value);
        }

        public Editor putInt(String key, int value) {
            return put(key, 'i', String.valueOf(value));
        }

        public Editor putLong(String key, long value) {
            return put(key, 'l', String.valueOf(value));
        }

        public Editor putFloat(String key, float value) {
            return put(key, 'f', String.valueOf(value));
        }

        public Editor putBoolean(String key, boolean value) {
            return put(key, 'b', String.valueOf(value));
        }

        public Editor putStringSet(String key, Set<String> values) {
            // The set is stored as JSON array text in the order the set iterates, and getStringSet
            // reads it back.
            return put(key, 'S', values == null ? null : new JSONArray(values).toString());
        }

        /** Removes every encrypted entry; plain entries of the file stay. */
        public Editor clear() {
            // Lists only keys already in the file, so an entry this editor added that is not yet
            // applied is not removed.
            for (String stored : prefs.getAll().keySet()) {
                if (stored.startsWith(PREFIX)) editor.remove(stored);
            }
            return this;
        }

        public void apply() {
            // apply writes in the background and returns nothing; commit writes before returning
            // and reports whether it succeeded.
            editor.apply();
        }

        public boolean commit() {
            return editor.commit();
        }
    }
}
