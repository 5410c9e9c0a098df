/*
 * Builds a ContentEngine for Dagger. Each get first asks the provider for an AudioEngineService
 * and then passes it to the module's provideContentEngine. Nothing is cached here, and a null
 * engine becomes a NullPointerException.
 */
package com.quanerel.audioengine;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CoreEngineModule_ProvideContentEngineFactory implements Factory<ContentEngine> {
  private final CoreEngineModule module;

  private final Provider<AudioEngineService> audioEngineServiceProvider;

  public CoreEngineModule_ProvideContentEngineFactory(CoreEngineModule module, Provider<AudioEngineService> audioEngineServiceProvider) {
    // These asserts run only when assertions are enabled; otherwise a null module or provider
    // shows up later as a NullPointerException in get.
    assert module != null;
    this.module = module;
    assert audioEngineServiceProvider != null;
    this.audioEngineServiceProvider = audioEngineServiceProvider;
  }

  @Override
  public ContentEngine get() {
    ContentEngine provided = module.provideContentEngine(audioEngineServiceProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ContentEngine> create(CoreEngineModule module, Provider<AudioEngineService> audioEngineServiceProvider) {
    return new CoreEngineModule_ProvideContentEngineFactory(module, audioEngineServiceProvider);
  }
}
