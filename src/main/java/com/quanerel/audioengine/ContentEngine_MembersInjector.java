/*
 * Sets the service and Gson fields of a ContentEngine from two Providers. ContentEngine uses that
 * Gson to turn its match map into the JSON query value. The component gets this injector from
 * create() and calls injectMembers from its inject method. ContentEngine triggers that in its
 * constructor and again in setSessionId.
 */
package com.quanerel.audioengine;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ContentEngine_MembersInjector implements MembersInjector<ContentEngine>
{
    private final Provider<AudioEngineService> mAudioEngineServiceProvider;

    private final Provider<Gson> mGsonProvider;

    public ContentEngine_MembersInjector(Provider<AudioEngineService> mAudioEngineServiceProvider,
                                         Provider<Gson> mGsonProvider)
    {
        // These asserts only check when assertions are enabled, so a null provider is not
        // otherwise caught here.
        assert mAudioEngineServiceProvider != null;
        this.mAudioEngineServiceProvider = mAudioEngineServiceProvider;
        assert mGsonProvider != null;
        this.mGsonProvider = mGsonProvider;
    }

    @Override
    public void injectMembers(ContentEngine instance)
    {
        // Injecting into null fails at once with a clear message rather than at the first field
        // write.
        if (instance == null)
        {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Both fields are package-private, which lets this class in the same package assign them
        // directly.
        instance.mAudioEngineService = mAudioEngineServiceProvider.get();
        instance.mGson = mGsonProvider.get();
    }

    public static MembersInjector<ContentEngine> create(Provider<AudioEngineService> mAudioEngineServiceProvider,
                                                        Provider<Gson> mGsonProvider)
    {
        return new ContentEngine_MembersInjector(mAudioEngineServiceProvider, mGsonProvider);
    }

}
