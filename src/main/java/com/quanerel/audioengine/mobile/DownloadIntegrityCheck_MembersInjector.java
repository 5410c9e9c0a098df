/*
 * Fills a DownloadIntegrityCheck's two injected fields, first handing the instance to an injector
 * for its AsyncTask supertype so supertype members are set before the subclass ones. create is a
 * static factory equal to the constructor, and each injectMembers call asks the providers for
 * fresh values.
 */
package com.quanerel.audioengine.mobile;

import android.os.AsyncTask;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DownloadIntegrityCheck_MembersInjector
        implements MembersInjector<DownloadIntegrityCheck> {
    private final MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector;
    private final Provider<PersistenceEngine> mPersistenceEngineProvider;
    private final Provider<DownloadEngine> mDownloadEngineProvider;

    public DownloadIntegrityCheck_MembersInjector(
            MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector,
            Provider<PersistenceEngine> mPersistenceEngineProvider,
            Provider<DownloadEngine> mDownloadEngineProvider) {
        // Like the other checks here, these assertions only run when Java assertions are enabled.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert mPersistenceEngineProvider != null;
        this.mPersistenceEngineProvider = mPersistenceEngineProvider;
        assert mDownloadEngineProvider != null;
        this.mDownloadEngineProvider = mDownloadEngineProvider;
    }

    @Override
    public void injectMembers(DownloadIntegrityCheck instance) {
        // A null target is rejected before the supertype injector or any provider is used.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        supertypeInjector.injectMembers(instance);
        instance.mPersistenceEngine = mPersistenceEngineProvider.get();
        // The DownloadEngine set here supplies the task ids that DownloadIntegrityCheck looks up
        // when judging DOWNLOADING chapters.
        instance.mDownloadEngine = mDownloadEngineProvider.get();
    }

    public static MembersInjector<DownloadIntegrityCheck> create(
            MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector,
            Provider<PersistenceEngine> mPersistenceEngineProvider,
            Provider<DownloadEngine> mDownloadEngineProvider) {
        return new DownloadIntegrityCheck_MembersInjector(supertypeInjector, mPersistenceEngineProvider, mDownloadEngineProvider);
    }
}
