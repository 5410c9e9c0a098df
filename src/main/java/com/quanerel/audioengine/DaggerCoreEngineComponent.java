/*
 * Implements CoreEngineComponent by wiring CoreEngineModule's engine providers, plus the network
 * and parsing chain, into ScopedProviders at construction. accountEngine() and contentEngine()
 * each return one cached engine per component instance. Each engine still builds its own
 * DaggerAudioEngineComponent in its constructor and gets its injected service from there. The
 * Builder requires both the core and network modules and only falls back to a default parsing
 * module.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.model.util.AudioEngineTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.ScopedProvider;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import retrofit.Retrofit;

public final class DaggerCoreEngineComponent implements CoreEngineComponent
{
    private Provider<AccountEngine> provideAccountEngineProvider;

    private Provider<AudioEngineService> provideAudioEngineServiceProvider;

    private Provider<AudioEngineTypeAdapterFactory> provideAudioEngineTypeAdapterFactoryProvider;

    private Provider<ContentEngine> provideContentEngineProvider;

    private Provider<GsonBuilder> provideGsonBuilderProvider;

    private Provider<Executor> provideExecutorProvider;

    private Provider<Gson> provideGsonProvider;

    private Provider<OkHttpClient> provideOkHttpClientProvider;

    private Provider<Retrofit> provideRetrofitProvider;

    private DaggerCoreEngineComponent(Builder builder)
    {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    private void initialize(final Builder builder)
    {
        // The account engine provider needs only the core module, so it has no place in the
        // network chain's ordering.
        this.provideAccountEngineProvider =
            ScopedProvider.create(CoreEngineModule_ProvideAccountEngineFactory.create(builder.coreEngineModule));
        // The chain from here to the service follows the same dependency order as in
        // DaggerAudioEngineComponent: client, type adapters, GsonBuilder, Gson, executor,
        // Retrofit, then the service.
        this.provideOkHttpClientProvider =
            ScopedProvider.create(NetworkModule_ProvideOkHttpClientFactory.create(builder.networkModule));
        this.provideAudioEngineTypeAdapterFactoryProvider =
            ScopedProvider.create(ParsingModule_ProvideAudioEngineTypeAdapterFactoryFactory.create(builder.parsingModule));
        this.provideGsonBuilderProvider =
            ScopedProvider.create(
                ParsingModule_ProvideGsonBuilderFactory.create(builder.parsingModule, provideAudioEngineTypeAdapterFactoryProvider));
        this.provideGsonProvider =
            ScopedProvider.create(ParsingModule_ProvideGsonFactory.create(builder.parsingModule, provideGsonBuilderProvider));
        this.provideExecutorProvider = ScopedProvider.create(NetworkModule_ProvideExecutorFactory.create(builder.networkModule));
        this.provideRetrofitProvider =
            ScopedProvider.create(NetworkModule_ProvideRetrofitFactory.create(builder.networkModule, provideOkHttpClientProvider,
                provideGsonProvider, provideExecutorProvider));
        this.provideAudioEngineServiceProvider =
            ScopedProvider.create(NetworkModule_ProvideAudioEngineServiceFactory.create(builder.networkModule, provideRetrofitProvider));
        // The content engine's factory takes the service provider assigned just above, so this
        // line must stay after it.
        this.provideContentEngineProvider =
            ScopedProvider.create(CoreEngineModule_ProvideContentEngineFactory.create(builder.coreEngineModule,
                provideAudioEngineServiceProvider));
    }

    /**
     * ScopedProvider returns the same AccountEngine on every call for this component.
     */
    @Override
    public AccountEngine accountEngine()
    {
        return provideAccountEngineProvider.get();
    }

    @Override
    public ContentEngine contentEngine()
    {
        return provideContentEngineProvider.get();
    }

    public static final class Builder
    {
        private ParsingModule parsingModule;

        private NetworkModule networkModule;

        private CoreEngineModule coreEngineModule;

        private Builder()
        {
        }

        /**
         * Both the core and network modules need constructor arguments and have no fallback. The
         * core module is checked first, so a builder with only networkModule set fails on the core
         * check.
         */
        public CoreEngineComponent build()
        {
            if (coreEngineModule == null)
            {
                throw new IllegalStateException("coreEngineModule must be set");
            }
            if (networkModule == null)
            {
                throw new IllegalStateException("networkModule must be set");
            }
            if (parsingModule == null)
            {
                this.parsingModule = new ParsingModule();
            }
            return new DaggerCoreEngineComponent(this);
        }

        /**
         * A null module is refused here with NullPointerException, separate from the unset case
         * that build catches.
         */
        public Builder coreEngineModule(CoreEngineModule coreEngineModule)
        {
            if (coreEngineModule == null)
            {
                throw new NullPointerException("coreEngineModule");
            }
            this.coreEngineModule = coreEngineModule;
            return this;
        }

        public Builder networkModule(NetworkModule networkModule)
        {
            if (networkModule == null)
            {
                throw new NullPointerException("networkModule");
            }
            this.networkModule = networkModule;
            return this;
        }

        public Builder parsingModule(ParsingModule parsingModule)
        {
            if (parsingModule == null)
            {
                throw new NullPointerException("parsingModule");
            }
            this.parsingModule = parsingModule;
            return this;
        }
    }
}
