/*
 * Binds DownloadEngine, PlaybackEngine and PersistenceEngine as singletons built with no-argument
 * constructors, so one component creates at most one of each on first request.
 */
package com.quanerel.audioengine.mobile;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class MobileEngineModule {
    @Provides
    @Singleton
    DownloadEngine provideDownloadEngine(){
        return new DownloadEngine();
    }

    @Provides
    @Singleton
    PlaybackEngine providePlaybackEngine(){
        return new PlaybackEngine();
    }

    @Provides
    @Singleton
    PersistenceEngine providePersistenceEngine(){
        return new PersistenceEngine();
    }
}
