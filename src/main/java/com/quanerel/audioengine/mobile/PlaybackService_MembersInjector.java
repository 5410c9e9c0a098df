/*
 * Fills the injectable fields of a PlaybackService. injectMembers first runs the Service-level
 * injector. It then stores one SharedPreferences and one PlaybackEngine, each taken from its
 * Provider at the moment of injection.
 */
package com.quanerel.audioengine.mobile;

import android.app.Service;
import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlaybackService_MembersInjector
    implements MembersInjector<PlaybackService> {
  /**
   * Handles any injection declared on the Service superclass. It runs before this class assigns
   * its own fields.
   */
  private final MembersInjector<Service> supertypeInjector;
  private final Provider<SharedPreferences> mSharedPreferencesProvider;
  private final Provider<PlaybackEngine> mPlaybackEngineProvider;

  public PlaybackService_MembersInjector(
      MembersInjector<Service> supertypeInjector,
      Provider<SharedPreferences> mSharedPreferencesProvider, 
      Provider<PlaybackEngine> mPlaybackEngineProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider; 
    assert mPlaybackEngineProvider != null;
    this.mPlaybackEngineProvider = mPlaybackEngineProvider;
  }

  @Override
  public void injectMembers(PlaybackService instance) {  
    // A null target fails fast with a NullPointerException before any provider is asked for a
    // value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }

    supertypeInjector.injectMembers(instance);  
    // These fields are set by direct field access, so mSharedPreferences and mPlaybackEngine must
    // stay visible within this package.
    instance.mSharedPreferences =
        mSharedPreferencesProvider.get();    
    instance.mPlaybackEngine =
        mPlaybackEngineProvider.get();  
  }

  public static MembersInjector<PlaybackService> create(
      MembersInjector<Service> supertypeInjector,
      Provider<SharedPreferences> mSharedPreferencesProvider, 
      Provider<PlaybackEngine> mPlaybackEngineProvider) {    
    return new PlaybackService_MembersInjector(
        supertypeInjector, mSharedPreferencesProvider, mPlaybackEngineProvider);
  }
}
