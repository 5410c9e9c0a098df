/*
 * Adapts ParsingModule.provideGsonBuilder to Dagger's Factory interface. get() takes an adapter
 * factory from its provider, passes it to the module and rejects a null result. Nothing is cached
 * here, so each get() returns a new builder.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.model.util.AudioEngineTypeAdapterFactory;
import com.google.gson.GsonBuilder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ParsingModule_ProvideGsonBuilderFactory implements Factory<GsonBuilder> {
  private final ParsingModule module;

  private final Provider<AudioEngineTypeAdapterFactory> audioEngineTypeAdapterFactoryProvider;

  public ParsingModule_ProvideGsonBuilderFactory(ParsingModule module,
      Provider<AudioEngineTypeAdapterFactory> audioEngineTypeAdapterFactoryProvider) {
    assert module != null;
    this.module = module;
    assert audioEngineTypeAdapterFactoryProvider != null;
    this.audioEngineTypeAdapterFactoryProvider = audioEngineTypeAdapterFactoryProvider;
  }

  @Override
  public GsonBuilder get() {
    GsonBuilder provided =
        module.provideGsonBuilder(audioEngineTypeAdapterFactoryProvider.get());
    // A @Provides method not marked @Nullable must return a value, so a null result fails here at
    // once instead of reaching the Gson provider.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<GsonBuilder> create(
      ParsingModule module,
      Provider<AudioEngineTypeAdapterFactory> audioEngineTypeAdapterFactoryProvider) {
    return new ParsingModule_ProvideGsonBuilderFactory(
        module, audioEngineTypeAdapterFactoryProvider);
  }
}
