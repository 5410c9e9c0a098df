package com.quanerel.audioengine.mobile;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * Every engine here is a singleton, so all injection sites share one instance.
 */
@dagger.Module
public class MobileEngineModule {
    @Provides
    @Singleton
    DownloadEngine provideDownloadEngine(){
        DownloadEngine downloadEngine = new DownloadEngine();
        return downloadEngine;
    }

    @Provides
    @Singleton
    PlaybackEngine providePlaybackEngine(){
        PlaybackEngine playbackEngine = new PlaybackEngine();
        return playbackEngine;
    }

    @Provides
    @Singleton
    PersistenceEngine providePersistenceEngine(){
        // The PersistenceEngine constructor injects itself through the component, so this provider
        // must not be reached before that component exists.
        PersistenceEngine persistenceEngine = new PersistenceEngine();
        return persistenceEngine;
    }
}
