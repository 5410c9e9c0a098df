/*
 * Exposes the module's Executor to Dagger, calling provideExecutor again on each get and rejecting
 * a null result with a NullPointerException.
 */
package com.quanerel.audioengine;

import dagger.internal.Factory;

import java.util.concurrent.Executor;

public final class NetworkModule_ProvideExecutorFactory implements Factory<Executor> {
  private final NetworkModule module;

  public NetworkModule_ProvideExecutorFactory(NetworkModule module) {
    // This is enforced only with assertions enabled; otherwise a null module fails at the first
    // get.
    assert module != null;
    this.module = module;
  }

  @Override
  public Executor get() {
    Executor provided = module.provideExecutor();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Executor> create(NetworkModule module) {
    return new NetworkModule_ProvideExecutorFactory(module);
  }
}
