/*
 * Fills the two @Inject fields of a DeleteChapterTask from providers held by the component.
 * injectMembers first runs the AsyncTask supertype injector, then calls get() on each provider
 * once and assigns the persistence and content engines. When the providers are scoped, every task
 * receives the same shared engine instances.
 */
package com.quanerel.audioengine.mobile;

import android.os.AsyncTask;

import com.quanerel.audioengine.ContentEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeleteChapterTask_MembersInjector implements MembersInjector<DeleteChapterTask> {
  private final MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector;
  private final Provider<PersistenceEngine> mPersistenceEngineProvider;
  private final Provider<ContentEngine> mContentEngineProvider;

  public DeleteChapterTask_MembersInjector(
      MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector,
      Provider<PersistenceEngine> mPersistenceEngineProvider,
      Provider<ContentEngine> mContentEngineProvider) {
    // These checks run only when assertions are enabled; create passes its arguments straight to
    // this constructor.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mPersistenceEngineProvider != null;
    this.mPersistenceEngineProvider = mPersistenceEngineProvider;
    assert mContentEngineProvider != null;
    this.mContentEngineProvider = mContentEngineProvider;
  }

  @Override
  public void injectMembers(DeleteChapterTask instance) {
    // A null target is rejected before any field is touched, so injection never stops halfway.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.mPersistenceEngine = mPersistenceEngineProvider.get();
    instance.mContentEngine = mContentEngineProvider.get();
  }

  /**
   * Static entry point used by the component's initialize; it adds nothing beyond calling the
   * constructor.
   */
  public static MembersInjector<DeleteChapterTask> create(
      MembersInjector<AsyncTask<Void, Void, Void>> supertypeInjector,
      Provider<PersistenceEngine> mPersistenceEngineProvider,
      Provider<ContentEngine> mContentEngineProvider) {
    return new DeleteChapterTask_MembersInjector(
        supertypeInjector, mPersistenceEngineProvider, mContentEngineProvider);
  }
}
