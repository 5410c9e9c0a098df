/*
 * Dagger module built with one Context. provideContext hands that Context out unchanged, and
 * provideSharedPrefs uses it to open a private preferences file. @Singleton lets the component
 * share one SharedPreferences.
 */
package com.quanerel.audioengine.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * Supplies the application context AudioEngine.init was given, and the preferences the playback
 * settings live in.
 */
@dagger.Module
public class ApplicationModule {
    private Context mContext;

    public ApplicationModule(Context context) {
        mContext = context;
    }

    @Provides
    Context provideContext() {
        return mContext;
    }

    /**
     * The app's default preferences (packageName + "_preferences"), where PlaybackEngine's
     * javadoc tells the host app to set ENABLE_STREAMING and MANAGE_AUDIO_FOCUS.
     */
    @Provides
    @Singleton
    SharedPreferences provideSharedPrefs() {
        return mContext.getSharedPreferences(mContext.getApplicationInfo().packageName + "_preferences", Context.MODE_PRIVATE);
    }
}
