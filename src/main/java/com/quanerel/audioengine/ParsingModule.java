/*
 * Supplies a singleton Gson through a chain: a shared AudioEngineTypeAdapterFactory is registered
 * on a singleton GsonBuilder, and the Gson is created from that builder.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.model.util.AudioEngineTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class ParsingModule {
    public ParsingModule() {

    }

    @Provides
    @Singleton
    AudioEngineTypeAdapterFactory provideAudioEngineTypeAdapterFactory() {
        return new AudioEngineTypeAdapterFactory();
    }

    @Provides
    @Singleton
    GsonBuilder provideGsonBuilder(AudioEngineTypeAdapterFactory audioEngineTypeAdapterFactory) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Registering the factory lets the resulting Gson use its adapters for whatever types it
        // handles.
        gsonBuilder.registerTypeAdapterFactory(audioEngineTypeAdapterFactory);

        return gsonBuilder;
    }

    @Provides
    @Singleton
    Gson provideGson(GsonBuilder gsonBuilder) {
        return gsonBuilder.create();
    }
}
