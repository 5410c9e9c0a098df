package com.peldevo.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.cloud.AccessToken;

import java.util.Map;

/**
 * A persistent store for access tokens.
 * <p>
 * Tokens are stored in SharedPreferences. An access token is stored as a value for a key for a user
 * ID.
 * <p>
 * Access tokens are stored as a pair of strings: token and secret. These are stored together, with
 * some separator, in the value.
 * <p>
 * Adds, removes, and clears are done via the SharedPreferences.Editor commit() method, which is
 * synchronous. If it is not desirable to block the calling thread for the time required, one should
 * call methods on this from a worker thread, or create an async wrapper, using apply() internally.
 * <p>
 * This class is not intended to be instantiated.
 *
 */
public class AccessTokenStore {

    /**
     * All tokens live in one private preferences file, keyed by user ID.
     */
    private static final String TAG = "DL Reader [AccessTokenStore]";

    private static String preferencesName = "AccessTokens";

    /**
     * The first occurrence of this delimiter separates token from secret in a stored value, so
     * neither part may contain it.
     */
    private static String delimiter = ":";

    /** This class is not meant to be instantiated. */
    private AccessTokenStore() {

    }

    /**
     * Adds (or replaces) a token for a user ID.
     *
     * @param userID the user ID for which to add a token.
     * @param token the token to add.
     */
    public static void addToken(Context context, String userID, AccessToken token) {
        // Checked here because the overload below would otherwise dereference a null token.
        if (token == null) {
            throw new IllegalArgumentException("Token must be non-null.");
        }
        addToken(context, userID, token.getToken(), token.getSecret());
    }

    /**
     * Adds (or replaces) a token for a user ID.
     *
     * @param userID the user ID for which to add a token.
     * @param token the token to add or replace. This may not be null or the empty string.
     * @param secret the secret to add or replace. This may not be null or the empty string.
     */
    public static void addToken(Context context, String userID, String token, String secret) {
        if (TextUtils.isEmpty(userID)) {
            throw new IllegalArgumentException("userID must be non-empty.");
        }
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("token must be non-empty.");
        }
        if (TextUtils.isEmpty(secret)) {
            throw new IllegalArgumentException("secret must be non-empty.");
        }
        // Rejected because a delimiter inside the token would shift the split point on read; for
        // example "a:b" with secret "c" would read back as token "a" and secret "b:c".
        if (token.contains(delimiter)) {
            throw new IllegalArgumentException(String.format(
                    "token contains illegal character sequence \"%s\"", delimiter));
        }
        if (secret.contains(delimiter)) {
            throw new IllegalArgumentException(String.format(
                    "secret contains illegal character sequence \"%s\"", delimiter));
        }
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as "token:secret", e.g. token "abc" and secret "xyz" give "abc:xyz".
        String value = String.format("%s%s%s", token, delimiter, secret);
        // commit() blocks until written; a failed write is only logged and the caller is not told.
        boolean committed = editor.putString(userID, value).commit();
        if (!committed) {
            Log.w(TAG, "Error adding access token for user ID, " + userID);
        }
    }

    /**
     * Retrieves the access token for a user ID.
     *
     * @param userID the user ID for which to retrieve an access token.
     * @return the access token for the user ID or null if one is not found.
     */
    public static AccessToken getToken(Context context, String userID) {
        AccessToken result = null;
        if (TextUtils.isEmpty(userID)) {
            throw new IllegalArgumentException("userID must be non-empty.");
        }
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Activity.MODE_PRIVATE);
        String value = null;
        try {
            value = prefs.getString(userID, null);
        } catch (ClassCastException e) {
            Log.e(TAG, String.format("Unexpected value for key, %s", userID), e);
        }
        if (value != null) {
            int index = value.indexOf(delimiter);
            // A value without a delimiter is logged and treated as no token rather than thrown.
            if (index == -1) {
                Log.e(TAG, String.format("Missing delimiter for key, %s", userID));
            } else {
                String token = value.substring(0, index);
                // Splits at the first delimiter: "abc:xyz" gives token "abc" and secret "xyz".
                String secret = value.substring(index + 1, value.length());
                result = new AccessToken(token, secret);
            }
        }
        return result;
    }

    /**
     * Removes the access token for a user ID.
     *
     * @param userID the user ID for which to remove an access token.
     */
    public static void removeToken(Context context, String userID) {
        if (TextUtils.isEmpty(userID)) {
            throw new IllegalArgumentException("userID must be non-empty.");
        }
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean committed = editor.remove(userID).commit();
        if (!committed) {
            Log.w(TAG, "Error removing access token for user ID, " + userID);
        }
    }

    /**
     * Indicates whether there are any access tokens stored.
     *
     * @return true if the store contains access tokens, otherwise false.
     */
    public static boolean hasTokens(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Activity.MODE_PRIVATE);
        Map<String, ?> tokens = prefs.getAll();
        // Counts any entry in the file, including values that getToken would reject as malformed.
        return !tokens.isEmpty();
    }

    /**
     * Removes all access tokens.
     */
    public static void clearTokens(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clears every entry in the preferences file, not only well-formed tokens.
        boolean committed = editor.clear().commit();
        if (!committed) {
            Log.w(TAG, "Error clearing access tokens.");
        }
    }

}
