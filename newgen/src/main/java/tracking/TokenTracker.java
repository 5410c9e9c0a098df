package tracking;

import timber.log.Timber;

import velvitro.reader.logIn.model.models.RefreshToken;

/**
 * Logs what happens to the session token (stored, replaced, its expiry), never the token itself.
 */
public final class TokenTracker {

    private static final String TAG = "TokenTracker";

    private TokenTracker() {
    }

    public static void trackValidToken(RefreshToken token) {
        Timber.tag(TAG).d("valid token received, expires in %d s", token.getExpiresIn());
    }

    public static void trackPreviousToken(RefreshToken token) {
        Timber.tag(TAG).d(token == null ? "no previous token" : "previous token %s",
                token == null ? "" : (token.isExpired() ? "expired" : "still valid"));
    }

    public static void trackOperation(RefreshToken token, String operation) {
        Timber.tag(TAG).d("%s: %s", operation, token == null ? "no token" : "token");
    }

    public static void trackExpirationDate(long timestamp) {
        Timber.tag(TAG).d("token expiry set to %d", timestamp);
    }
}
