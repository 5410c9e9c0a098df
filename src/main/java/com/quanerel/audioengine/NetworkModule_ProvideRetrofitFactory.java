/*
 * Adapts NetworkModule.provideRetrofit to Dagger's Factory interface. It holds the module and the
 * providers for the client, Gson and executor. Each get() pulls one value from each provider and
 * calls the module method. It caches nothing, so every call to get() builds a new Retrofit.
 */
package com.quanerel.audioengine;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import retrofit.Retrofit;

public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final NetworkModule module;

  private final Provider<OkHttpClient> okClientProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<Executor> executorProvider;

  public NetworkModule_ProvideRetrofitFactory(NetworkModule module,
      Provider<OkHttpClient> okClientProvider, Provider<Gson> gsonProvider,
      Provider<Executor> executorProvider) {
    // These asserts only run when assertions are enabled; otherwise a null argument shows up later
    // as a NullPointerException in get().
    assert module != null;
    this.module = module;
    assert okClientProvider != null;
    this.okClientProvider = okClientProvider;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
    assert executorProvider != null;
    this.executorProvider = executorProvider;
  }

  @Override
  public Retrofit get() {
    Retrofit provided =
        module.provideRetrofit(okClientProvider.get(), gsonProvider.get(), executorProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Retrofit> create(NetworkModule module,
      Provider<OkHttpClient> okClientProvider, Provider<Gson> gsonProvider,
      Provider<Executor> executorProvider) {
    return new NetworkModule_ProvideRetrofitFactory(
        module, okClientProvider, gsonProvider, executorProvider);
  }
}
