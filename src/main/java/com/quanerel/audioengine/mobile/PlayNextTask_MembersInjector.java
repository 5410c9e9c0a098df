/*
 * Fills the three injected fields of a PlayNextTask from providers. The constructor keeps one
 * Provider per field, each checked by an assert that runs only when assertions are enabled, and
 * create is a static factory that wraps that constructor. injectMembers calls get on each provider
 * at injection time, so every task receives whatever instance its provider returns at that moment.
 */
package com.quanerel.audioengine.mobile;

import com.quanerel.audioengine.ContentEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlayNextTask_MembersInjector implements MembersInjector<PlayNextTask> {
  private final Provider<ContentEngine> mContentEngineProvider;
  private final Provider<PersistenceEngine> mPersistenceEngineProvider;
  private final Provider<PlaybackEngine> mPlaybackEngineProvider;

  public PlayNextTask_MembersInjector(
      Provider<ContentEngine> mContentEngineProvider,
      Provider<PersistenceEngine> mPersistenceEngineProvider,
      Provider<PlaybackEngine> mPlaybackEngineProvider) {  
    assert mContentEngineProvider != null;
    this.mContentEngineProvider = mContentEngineProvider;
    assert mPersistenceEngineProvider != null;
    this.mPersistenceEngineProvider = mPersistenceEngineProvider;
    assert mPlaybackEngineProvider != null;
    this.mPlaybackEngineProvider = mPlaybackEngineProvider;
  }

  @Override
  public void injectMembers(PlayNextTask instance) {
    // A null task is rejected with a NullPointerException before any provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mContentEngine = mContentEngineProvider.get();
    instance.mPersistenceEngine = mPersistenceEngineProvider.get();
    instance.mPlaybackEngine = mPlaybackEngineProvider.get();
  }

  public static MembersInjector<PlayNextTask> create(
      Provider<ContentEngine> mContentEngineProvider,
      Provider<PersistenceEngine> mPersistenceEngineProvider,
      Provider<PlaybackEngine> mPlaybackEngineProvider) {  
      return new PlayNextTask_MembersInjector(mContentEngineProvider, mPersistenceEngineProvider, mPlaybackEngineProvider);
  }
}
