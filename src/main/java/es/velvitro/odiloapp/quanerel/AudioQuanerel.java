/*
 * Application subclass that keeps one process-wide AuthenticationEngine in a static field. The
 * two-argument getter creates the engine on its first call and only updates its user and account
 * on later calls.
 */
package es.velvitro.odiloapp.quanerel;

import android.app.Application;
import android.content.SharedPreferences;

public class AudioQuanerel extends Application {

    private static final String TAG = "AudioQuanerel";

    private static AuthenticationEngine mAuthenticationEngine;
    private static SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static AuthenticationEngine getAuthenticationEngine(final String AccountId, final String ConsumerId) {
        if (mAuthenticationEngine == null) {
            mAuthenticationEngine = new AuthenticationEngine(AccountId, ConsumerId);
        }
        else {
            // On reuse the engine is not rebuilt, so the base URL from its first creation stays;
            // the second argument only sets the account id.
            mAuthenticationEngine.setUser(AccountId);
            mAuthenticationEngine.setAccount(ConsumerId);
        }
        return mAuthenticationEngine;
    }

    public static AuthenticationEngine getAuthenticationEngine() {
        // Returns null until the two-argument getter has run.
        return mAuthenticationEngine != null ? mAuthenticationEngine : null;
    }
}
