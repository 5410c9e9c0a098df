/*
 * Fills the four injectable fields of a DownloadTask from their providers, after first letting the
 * AsyncTask supertype injector handle any inherited members. The providers are fixed at
 * construction and reused for every task injected through this object.
 */
package com.quanerel.audioengine.mobile;

import android.os.AsyncTask;

import com.quanerel.audioengine.ContentEngine;
import com.quanerel.audioengine.crypt.MrCrypto;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DownloadTask_MembersInjector implements MembersInjector<DownloadTask> {
  private final MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector;
  private final Provider<PersistenceEngine> mPersistenceEngineProvider;
  private final Provider<ContentEngine> mContentEngineProvider;
  private final Provider<DownloadEngine> mDownloadEngineProvider;
  private final Provider<MrCrypto> mMrCryptoProvider;

  public DownloadTask_MembersInjector(MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector, Provider<PersistenceEngine> mPersistenceEngineProvider, Provider<ContentEngine> mContentEngineProvider, Provider<DownloadEngine> mDownloadEngineProvider, Provider<MrCrypto> mMrCryptoProvider) {  
    // These checks run only when Java assertions are enabled; otherwise a null provider surfaces
    // later as a NullPointerException inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mPersistenceEngineProvider != null;
    this.mPersistenceEngineProvider = mPersistenceEngineProvider;
    assert mContentEngineProvider != null;
    this.mContentEngineProvider = mContentEngineProvider;
    assert mDownloadEngineProvider != null;
    this.mDownloadEngineProvider = mDownloadEngineProvider;
    assert mMrCryptoProvider != null;
    this.mMrCryptoProvider = mMrCryptoProvider;
  }

  @Override
  public void injectMembers(DownloadTask instance) {   
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited members are filled before the subclass fields, so the superclass side is complete
    // before the engines are assigned.
    supertypeInjector.injectMembers(instance);
    // Each get() asks its provider again; DownloadEngine and PersistenceEngine are bound
    // @Singleton in MobileEngineModule, so every task from one component receives the same
    // instances.
    instance.mPersistenceEngine = mPersistenceEngineProvider.get();
    instance.mContentEngine = mContentEngineProvider.get();
    instance.mDownloadEngine = mDownloadEngineProvider.get();
    instance.mMrCrypto = mMrCryptoProvider.get();
  }

  /**
   * Static factory with the same arguments and checks as the constructor.
   */
  public static MembersInjector<DownloadTask> create(MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector, Provider<PersistenceEngine> mPersistenceEngineProvider, Provider<ContentEngine> mContentEngineProvider, Provider<DownloadEngine> mDownloadEngineProvider, Provider<MrCrypto> mMrCryptoProvider) {  
      return new DownloadTask_MembersInjector(supertypeInjector, mPersistenceEngineProvider, mContentEngineProvider, mDownloadEngineProvider, mMrCryptoProvider);
  }
}
