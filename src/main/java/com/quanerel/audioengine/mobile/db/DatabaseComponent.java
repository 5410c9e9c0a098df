/*
 * Declares the singleton-scoped component, backed by DatabaseModule, that injects dependencies
 * into an AudioEngineProvider or a PersistenceEngine.
 */
package com.quanerel.audioengine.mobile.db;

import com.quanerel.audioengine.mobile.AudioEngineProvider;
import com.quanerel.audioengine.mobile.PersistenceEngine;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {DatabaseModule.class})
public interface DatabaseComponent {
    void inject(AudioEngineProvider audioEngineProvider);
    void inject(PersistenceEngine persistenceEngine);
}
