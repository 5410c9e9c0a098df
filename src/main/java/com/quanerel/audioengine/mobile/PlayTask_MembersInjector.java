/*
 * Fills the three engine fields of an existing PlayTask from Dagger providers. The constructor or
 * create stores one provider per field, and each injectMembers call asks every provider for a
 * value and writes it straight into the task's package-visible fields.
 */
package com.quanerel.audioengine.mobile;

import com.quanerel.audioengine.ContentEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlayTask_MembersInjector implements MembersInjector<PlayTask> {
  private final Provider<PersistenceEngine> mPersistenceEngineProvider;
  private final Provider<ContentEngine> mContentEngineProvider;
  private final Provider<PlaybackEngine> mPlaybackEngineProvider;

  public PlayTask_MembersInjector(
      Provider<PersistenceEngine> mPersistenceEngineProvider,
      Provider<ContentEngine> mContentEngineProvider,
      Provider<PlaybackEngine> mPlaybackEngineProvider) {
    // These asserts only run when Java assertions are enabled; otherwise a null provider is stored
    // and the failure shows up later as a NullPointerException at get().
    assert mPersistenceEngineProvider != null;
    this.mPersistenceEngineProvider = mPersistenceEngineProvider;
    assert mContentEngineProvider != null;
    this.mContentEngineProvider = mContentEngineProvider;
    assert mPlaybackEngineProvider != null;
    this.mPlaybackEngineProvider = mPlaybackEngineProvider;
  }

  @Override
  public void injectMembers(PlayTask instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Providers are asked again on every injection, so whether tasks share engine instances
    // depends on the providers' scoping.
    instance.mPersistenceEngine = mPersistenceEngineProvider.get();
    instance.mContentEngine = mContentEngineProvider.get();
    instance.mPlaybackEngine = mPlaybackEngineProvider.get();
  }

  public static MembersInjector<PlayTask> create(
      Provider<PersistenceEngine> mPersistenceEngineProvider,
      Provider<ContentEngine> mContentEngineProvider,
      Provider<PlaybackEngine> mPlaybackEngineProvider) {
    return new PlayTask_MembersInjector(
        mPersistenceEngineProvider, mContentEngineProvider, mPlaybackEngineProvider);
  }
}
