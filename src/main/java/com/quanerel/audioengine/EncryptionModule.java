/*
 * Dagger module that supplies one shared MrCrypto per component, built with its default chunk
 * size.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.crypt.MrCrypto;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class EncryptionModule {
    public static final int CHUNK_SIZE = 20480;

    @Provides
    @Singleton
    MrCrypto provideMrCrypto() {
        return new MrCrypto();
    }
}
