/*
 * Provides SharedPreferences by calling module.provideSharedPrefs on every get(). This class keeps
 * no instance itself, so it does not on its own make the result single-instance. A null result is
 * turned into a NullPointerException.
 */
package com.quanerel.audioengine.mobile;

import android.content.SharedPreferences;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideSharedPrefsFactory implements Factory<SharedPreferences> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideSharedPrefsFactory(ApplicationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public SharedPreferences get() {
    SharedPreferences provided = module.provideSharedPrefs();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SharedPreferences> create(ApplicationModule module) {
    return new ApplicationModule_ProvideSharedPrefsFactory(module);
  }
}
