/*
 * Dagger members injector for AudioEngine. It holds one provider each for the content, download,
 * playback, persistence and account engines, and on injectMembers it fills the matching static
 * fields of AudioEngine. Because those fields are static, the instance passed in is only checked
 * for null, and each injection overwrites the engines shared by every AudioEngine, so the last
 * graph to inject wins. Whether each call yields a new engine or a shared one depends on how the
 * providers passed to create are scoped.
 */
package com.quanerel.audioengine.mobile;

import com.quanerel.audioengine.AccountEngine;
import com.quanerel.audioengine.ContentEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AudioEngine_MembersInjector implements MembersInjector<AudioEngine> {
  private final Provider<ContentEngine> mContentEngineProvider;
  private final Provider<DownloadEngine> mDownloadEngineProvider;
  private final Provider<PlaybackEngine> mPlaybackEngineProvider;
  private final Provider<PersistenceEngine> mPersistenceEngineProvider;
  private final Provider<AccountEngine> mAccountEngineProvider;

  /**
   * The asserts run only when assertions are enabled; otherwise a null provider shows up later as
   * a NullPointerException in injectMembers.
   */
  public AudioEngine_MembersInjector(
      Provider<ContentEngine> mContentEngineProvider,
      Provider<DownloadEngine> mDownloadEngineProvider,
      Provider<PlaybackEngine> mPlaybackEngineProvider,
      Provider<PersistenceEngine> mPersistenceEngineProvider,
      Provider<AccountEngine> mAccountEngineProvider) {
    assert mContentEngineProvider != null;
    this.mContentEngineProvider = mContentEngineProvider;
    assert mDownloadEngineProvider != null;
    this.mDownloadEngineProvider = mDownloadEngineProvider;
    assert mPlaybackEngineProvider != null;
    this.mPlaybackEngineProvider = mPlaybackEngineProvider;
    assert mPersistenceEngineProvider != null;
    this.mPersistenceEngineProvider = mPersistenceEngineProvider;
    assert mAccountEngineProvider != null;
    this.mAccountEngineProvider = mAccountEngineProvider;
  }

  /**
   * Fields are set in declaration order by calling each provider's get. If one get throws, the
   * engines set before it keep their new values and the later ones keep their old values.
   */
  @Override
  public void injectMembers(AudioEngine instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    AudioEngine.mContentEngine = mContentEngineProvider.get();
    AudioEngine.mDownloadEngine = mDownloadEngineProvider.get();
    AudioEngine.mPlaybackEngine = mPlaybackEngineProvider.get();
    AudioEngine.mPersistenceEngine = mPersistenceEngineProvider.get();
    AudioEngine.mAccountEngine = mAccountEngineProvider.get();
  }

  public static MembersInjector<AudioEngine> create(
      Provider<ContentEngine> mContentEngineProvider,
      Provider<DownloadEngine> mDownloadEngineProvider,
      Provider<PlaybackEngine> mPlaybackEngineProvider,
      Provider<PersistenceEngine> mPersistenceEngineProvider,
      Provider<AccountEngine> mAccountEngineProvider) {
    return new AudioEngine_MembersInjector(
        mContentEngineProvider,
        mDownloadEngineProvider,
        mPlaybackEngineProvider,
        mPersistenceEngineProvider,
        mAccountEngineProvider);
  }
}
