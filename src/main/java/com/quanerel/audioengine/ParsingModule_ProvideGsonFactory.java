/*
 * Produces a Gson for Dagger. Each get takes a GsonBuilder from its provider and lets the module's
 * provideGson build from it. No Gson is kept between calls, and a null one becomes a
 * NullPointerException.
 */
package com.quanerel.audioengine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ParsingModule_ProvideGsonFactory implements Factory<Gson> {
  private final ParsingModule module;

  private final Provider<GsonBuilder> gsonBuilderProvider;

  public ParsingModule_ProvideGsonFactory(ParsingModule module, Provider<GsonBuilder> gsonBuilderProvider) {
    assert module != null;
    this.module = module;
    assert gsonBuilderProvider != null;
    this.gsonBuilderProvider = gsonBuilderProvider;
  }

  @Override
  public Gson get() {
    // The builder is fetched on every call, so the module receives whatever that provider supplies
    // at that moment.
    Gson provided = module.provideGson(gsonBuilderProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Gson> create(ParsingModule module, Provider<GsonBuilder> gsonBuilderProvider) {
    return new ParsingModule_ProvideGsonFactory(module, gsonBuilderProvider);
  }
}
