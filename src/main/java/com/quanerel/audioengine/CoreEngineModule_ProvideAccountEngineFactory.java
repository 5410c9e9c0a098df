/*
 * Supplies an AccountEngine to Dagger by calling the module's provideAccountEngine on every get,
 * with no caching here. A null result becomes a NullPointerException.
 */
package com.quanerel.audioengine;

import dagger.internal.Factory;

public final class CoreEngineModule_ProvideAccountEngineFactory implements Factory<AccountEngine> {
  private final CoreEngineModule module;

  public CoreEngineModule_ProvideAccountEngineFactory(CoreEngineModule module) {
    // This is checked only when Java assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public AccountEngine get() {
    AccountEngine provided = module.provideAccountEngine();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AccountEngine> create(CoreEngineModule module) {
    return new CoreEngineModule_ProvideAccountEngineFactory(module);
  }
}
