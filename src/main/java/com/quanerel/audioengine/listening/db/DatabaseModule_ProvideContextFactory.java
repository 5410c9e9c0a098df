/*
 * Exposes the context held by DatabaseModule to Dagger. Each get returns module.provideContext(),
 * and a null context, such as one passed to the module's constructor, becomes a
 * NullPointerException.
 */
package com.quanerel.audioengine.listening.db;

import android.content.Context;

import dagger.internal.Factory;

public final class DatabaseModule_ProvideContextFactory implements Factory<Context> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideContextFactory(DatabaseModule module) {
    // This is checked only when assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public Context get() {
    Context provided = module.provideContext();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Context> create(DatabaseModule module) {
    return new DatabaseModule_ProvideContextFactory(module);
  }
}
