/*
 * Fills the three engine fields of a DeleteContentTask, its content, download and persistence
 * engines, from providers held since construction. Each injection first runs the injector for the
 * AsyncTask supertype and then assigns the fields. The static factory only forwards its arguments
 * to the constructor.
 */
package com.quanerel.audioengine.mobile;

import android.os.AsyncTask;

import com.quanerel.audioengine.ContentEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeleteContentTask_MembersInjector implements MembersInjector<DeleteContentTask> {
  private final MembersInjector<AsyncTask<Void,Void,Void>> supertypeInjector;
  private final Provider<ContentEngine> mContentEngineProvider;
  private final Provider<DownloadEngine> mDownloadEngineProvider;
  private final Provider<PersistenceEngine> mPersistenceEngineProvider;

  public DeleteContentTask_MembersInjector(
      MembersInjector<AsyncTask<Void,Void,Void>> supertypeInjector,
      Provider<ContentEngine> mContentEngineProvider,
      Provider<DownloadEngine> mDownloadEngineProvider,
      Provider<PersistenceEngine> mPersistenceEngineProvider) {  
    // These non-null checks run only when Java assertions are enabled; otherwise a null provider
    // is kept and fails later in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mContentEngineProvider != null;
    this.mContentEngineProvider = mContentEngineProvider;
    assert mDownloadEngineProvider != null;
    this.mDownloadEngineProvider = mDownloadEngineProvider;
    assert mPersistenceEngineProvider != null;
    this.mPersistenceEngineProvider = mPersistenceEngineProvider;
  }

  @Override
  public void injectMembers(DeleteContentTask instance) {  
    // A null task is rejected before any injector or provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each provider is asked again on every injection, so whether tasks share one engine instance
    // depends on the provider.
    instance.mContentEngine = mContentEngineProvider.get();
    instance.mDownloadEngine = mDownloadEngineProvider.get();
    instance.mPersistenceEngine = mPersistenceEngineProvider.get();
  }

  public static MembersInjector<DeleteContentTask> create(
      MembersInjector<AsyncTask<Void,Void,Void>> supertypeInjector,
      Provider<ContentEngine> mContentEngineProvider,
      Provider<DownloadEngine> mDownloadEngineProvider,
      Provider<PersistenceEngine> mPersistenceEngineProvider) {  
    return new DeleteContentTask_MembersInjector(supertypeInjector, mContentEngineProvider, mDownloadEngineProvider, mPersistenceEngineProvider);
  }
}
