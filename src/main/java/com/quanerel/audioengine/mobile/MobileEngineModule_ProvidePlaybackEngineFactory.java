/*
 * Returns the PlaybackEngine from MobileEngineModule.providePlaybackEngine each time get() runs,
 * and create() and the constructor are interchangeable. A null engine from the module stops here
 * with a NullPointerException, so consumers can use the result without a null check.
 */
package com.quanerel.audioengine.mobile;

import dagger.internal.Factory;

public final class MobileEngineModule_ProvidePlaybackEngineFactory implements Factory<PlaybackEngine> {
  private final MobileEngineModule module;

  public MobileEngineModule_ProvidePlaybackEngineFactory(MobileEngineModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public PlaybackEngine get() {
    PlaybackEngine provided = module.providePlaybackEngine();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<PlaybackEngine> create(MobileEngineModule module) {
    return new MobileEngineModule_ProvidePlaybackEngineFactory(module);
  }
}
