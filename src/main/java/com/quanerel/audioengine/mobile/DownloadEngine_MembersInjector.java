/*
 * Fills the two injected fields of a DownloadEngine from providers passed in at construction.
 * create is a static factory equal to calling the constructor, and injectMembers asks each
 * provider for a value on every call.
 */
package com.quanerel.audioengine.mobile;

import com.quanerel.audioengine.ContentEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DownloadEngine_MembersInjector
        implements MembersInjector<DownloadEngine> {
    private final Provider<ContentEngine> mContentEngineProvider;
    private final Provider<PersistenceEngine> mPersistenceEngineProvider;

    public DownloadEngine_MembersInjector(
            Provider<ContentEngine> mContentEngineProvider,
            Provider<PersistenceEngine> mPersistenceEngineProvider) {
        // These null checks run only when Java assertions are enabled; otherwise a null provider
        // is stored and fails later, during injection.
        assert mContentEngineProvider != null;
        this.mContentEngineProvider = mContentEngineProvider;
        assert mPersistenceEngineProvider != null;
        this.mPersistenceEngineProvider = mPersistenceEngineProvider;
    }

    @Override
    public void injectMembers(DownloadEngine instance) {
        // Rejecting a null target here means neither provider is asked for a value before the
        // failure.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.mContentEngine = mContentEngineProvider.get();
        instance.mPersistenceEngine = mPersistenceEngineProvider.get();
    }

    public static MembersInjector<DownloadEngine> create(
            Provider<ContentEngine> mContentEngineProvider,
            Provider<PersistenceEngine> mPersistenceEngineProvider) {
        return new DownloadEngine_MembersInjector(mContentEngineProvider, mPersistenceEngineProvider);
    }
}
