package security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import velvitro.reader.base.view.App;

/**
 * The key of the app's encrypted preferences: derived from the app's package and the device's
 * Android id, so it is the same on every run on one device and differs between devices.
 */
public final class KeyProvider {

    private static KeyProvider instance;

    private final String key;

    private KeyProvider(Context context) {
        @SuppressLint("HardwareIds")
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        key = sha256(context.getPackageName() + ":" + deviceId);
    }

    public static synchronized KeyProvider getInstance() {
        if (instance == null) instance = new KeyProvider(App.getContext());
        return instance;
    }

    public String getKey() {
        return key;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
