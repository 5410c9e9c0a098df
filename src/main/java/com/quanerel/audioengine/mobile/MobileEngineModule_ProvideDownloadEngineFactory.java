/*
 * Hands out the DownloadEngine that MobileEngineModule.provideDownloadEngine returns, calling the
 * module on every get() without caching. A null result is refused with a NullPointerException, so
 * what this factory returns is never null.
 */
package com.quanerel.audioengine.mobile;

import dagger.internal.Factory;

public final class MobileEngineModule_ProvideDownloadEngineFactory implements Factory<DownloadEngine> {
  private final MobileEngineModule module;

  public MobileEngineModule_ProvideDownloadEngineFactory(MobileEngineModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public DownloadEngine get() {
    DownloadEngine provided = module.provideDownloadEngine();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DownloadEngine> create(MobileEngineModule module) {
    return new MobileEngineModule_ProvideDownloadEngineFactory(module);
  }
}
