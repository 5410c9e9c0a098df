/*
 * Supplies a PlaybackEngine with its task queue, persistence engine and shared preferences from
 * Dagger providers. The queue goes into the static PlaybackEngine.mPlaybackTaskQueue, while the
 * other two go into instance fields. PlaybackEngine's constructor reads prefs and the queue right
 * after its inject call, so these fields must already be set by then.
 */
package com.quanerel.audioengine.mobile;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlaybackEngine_MembersInjector implements MembersInjector<PlaybackEngine> {
  private final Provider<PlaybackTaskQueue> mPlaybackTaskQueueProvider;
  private final Provider<PersistenceEngine> mPersistenceEngineProvider;
  private final Provider<SharedPreferences> prefsProvider;

  public PlaybackEngine_MembersInjector(
      Provider<PlaybackTaskQueue> mPlaybackTaskQueueProvider,
      Provider<PersistenceEngine> mPersistenceEngineProvider,
      Provider<SharedPreferences> prefsProvider) {
    assert mPlaybackTaskQueueProvider != null;
    this.mPlaybackTaskQueueProvider = mPlaybackTaskQueueProvider;
    assert mPersistenceEngineProvider != null;
    this.mPersistenceEngineProvider = mPersistenceEngineProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public void injectMembers(PlaybackEngine instance) {
    // A null engine is rejected before any provider is asked, so no value is obtained or assigned.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // This is a static field, so each injection replaces the queue that every PlaybackEngine
    // instance uses.
    PlaybackEngine.mPlaybackTaskQueue = mPlaybackTaskQueueProvider.get();
    instance.mPersistenceEngine = mPersistenceEngineProvider.get();
    instance.prefs = prefsProvider.get();
  }

  public static MembersInjector<PlaybackEngine> create(
      Provider<PlaybackTaskQueue> mPlaybackTaskQueueProvider,
      Provider<PersistenceEngine> mPersistenceEngineProvider,
      Provider<SharedPreferences> prefsProvider) {
    return new PlaybackEngine_MembersInjector(
        mPlaybackTaskQueueProvider, mPersistenceEngineProvider, prefsProvider);
  }
}
