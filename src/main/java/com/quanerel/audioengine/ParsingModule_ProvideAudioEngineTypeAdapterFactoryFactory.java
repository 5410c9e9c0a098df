/*
 * Hands Dagger the AudioEngineTypeAdapterFactory built by the module's
 * provideAudioEngineTypeAdapterFactory, asking the module again on each get. A null result is
 * never passed on; it raises a NullPointerException instead.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.model.util.AudioEngineTypeAdapterFactory;

import dagger.internal.Factory;

public final class ParsingModule_ProvideAudioEngineTypeAdapterFactoryFactory implements Factory<AudioEngineTypeAdapterFactory> {
  private final ParsingModule module;

  public ParsingModule_ProvideAudioEngineTypeAdapterFactoryFactory(ParsingModule module) {
    // This is active only when Java assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public AudioEngineTypeAdapterFactory get() {
    AudioEngineTypeAdapterFactory provided = module.provideAudioEngineTypeAdapterFactory();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AudioEngineTypeAdapterFactory> create(ParsingModule module) {
    return new ParsingModule_ProvideAudioEngineTypeAdapterFactoryFactory(module);
  }
}
