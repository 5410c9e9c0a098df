/*
 * Supplies an AudioEngineService to Dagger. Each get takes a Retrofit from its provider and hands
 * it to the module's provideAudioEngineService. No instance is kept between calls, and a null
 * service raises a NullPointerException.
 */
package com.quanerel.audioengine;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit.Retrofit;

public final class NetworkModule_ProvideAudioEngineServiceFactory implements Factory<AudioEngineService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideAudioEngineServiceFactory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AudioEngineService get() {
    // The Retrofit is fetched on every call, so whether it is shared depends on what that provider
    // returns.
    AudioEngineService provided = module.provideAudioEngineService(retrofitProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AudioEngineService> create(NetworkModule module, Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideAudioEngineServiceFactory(module, retrofitProvider);
  }
}
