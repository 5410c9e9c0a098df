/*
 * Fills the AudioEngineService field of an AudioUtils instance from a provider; injectMembers asks
 * the provider again on every call, so each instance gets whatever the provider returns at that
 * moment.
 */
package com.quanerel.audioengine.mobile.util;

import com.quanerel.audioengine.AudioEngineService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AudioUtils_MembersInjector implements MembersInjector<AudioUtils> {
  private final Provider<AudioEngineService> mAudioEngineServiceProvider;

  public AudioUtils_MembersInjector(Provider<AudioEngineService> mAudioEngineServiceProvider) {  
    assert mAudioEngineServiceProvider != null;
    this.mAudioEngineServiceProvider = mAudioEngineServiceProvider;
  }

  @Override
  public void injectMembers(AudioUtils instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Sets the package-private field directly, which only works because this class shares
    // AudioUtils' package.
    instance.mAudioEngineService = mAudioEngineServiceProvider.get();
  }

  public static MembersInjector<AudioUtils> create(Provider<AudioEngineService> mAudioEngineServiceProvider) {  
      return new AudioUtils_MembersInjector(mAudioEngineServiceProvider);
  }
}
