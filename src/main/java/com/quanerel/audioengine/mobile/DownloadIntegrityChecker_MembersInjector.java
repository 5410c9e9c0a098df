/*
 * Sets a DownloadIntegrityChecker's injected persistence engine after passing the instance to an
 * injector for its AsyncTask supertype; create is a static factory equal to the constructor.
 */
package com.quanerel.audioengine.mobile;

import android.os.AsyncTask;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DownloadIntegrityChecker_MembersInjector
        implements MembersInjector<DownloadIntegrityChecker> {
    private final MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector;
    private final Provider<PersistenceEngine> mPersistenceEngineProvider;

    public DownloadIntegrityChecker_MembersInjector(
            MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector,
            Provider<PersistenceEngine> mPersistenceEngineProvider) {
        // These asserts only guard against null providers when Java assertions are enabled.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert mPersistenceEngineProvider != null;
        this.mPersistenceEngineProvider = mPersistenceEngineProvider;
    }

    @Override
    public void injectMembers(DownloadIntegrityChecker instance) {
        // A null target fails here with an explicit message, before either the injector or the
        // provider is used.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        supertypeInjector.injectMembers(instance);
        // This persistence engine supplies the content list that the checker walks in
        // doInBackground.
        instance.mPersistenceEngine = mPersistenceEngineProvider.get();
    }

    public static MembersInjector<DownloadIntegrityChecker> create(
            MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector,
            Provider<PersistenceEngine> mPersistenceEngineProvider) {
        return new DownloadIntegrityChecker_MembersInjector(supertypeInjector, mPersistenceEngineProvider);
    }
}
