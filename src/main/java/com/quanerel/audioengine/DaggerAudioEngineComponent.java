/*
 * Implements AudioEngineComponent by wiring module factories into a graph of providers once, when
 * the component is constructed. Each provider is wrapped in ScopedProvider, so within one
 * component the OkHttp client, Gson, executor, Retrofit, service and MrCrypto are each made on the
 * first get and then reused. The engines call builder().networkModule(...).build().inject(this),
 * so each engine construction or session change creates a fresh component with fresh network
 * objects. The Builder requires a NetworkModule and falls back to default parsing and encryption
 * modules.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.crypt.MrCrypto;
import com.quanerel.audioengine.model.util.AudioEngineTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;
import dagger.internal.ScopedProvider;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import retrofit.Retrofit;

public final class DaggerAudioEngineComponent implements AudioEngineComponent
{
    private MembersInjector<ContentEngine> contentEngineMembersInjector;

    private Provider<AudioEngineService> provideAudioEngineServiceProvider;

    private Provider<AudioEngineTypeAdapterFactory> provideAudioEngineTypeAdapterFactoryProvider;

    private Provider<GsonBuilder> provideGsonBuilderProvider;

    private Provider<Executor> provideExecutorProvider;

    private Provider<Gson> provideGsonProvider;

    private Provider<OkHttpClient> provideOkHttpClientProvider;

    private Provider<Retrofit> provideRetrofitProvider;

    private Provider<MrCrypto> provideMrCryptoProvider;

    private MembersInjector<AccountEngine> accountEngineMembersInjector;

    private DaggerAudioEngineComponent(Builder builder)
    {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Order matters here: each provider is built from providers assigned above it. Gson needs the
     * GsonBuilder provider, Retrofit needs the client, Gson and executor, and the service needs
     * Retrofit. Moving a line earlier would hand a still-null field to a factory.
     */
    private void initialize(final Builder builder)
    {
        // ScopedProvider builds nothing until get is called, then caches that first value;
        // creating the component does not yet create any network objects.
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
        // The two engine injectors share the same service and Gson providers, so both engines
        // injected by this component would receive the same instances.
        this.contentEngineMembersInjector = ContentEngine_MembersInjector.create(provideAudioEngineServiceProvider, provideGsonProvider);
        this.accountEngineMembersInjector = AccountEngine_MembersInjector.create(provideAudioEngineServiceProvider);
        // MrCrypto depends only on the encryption module and is first built when mrCrypto() calls
        // get.
        this.provideMrCryptoProvider = ScopedProvider.create(EncryptionModule_ProvideMrCryptoFactory.create(builder.encryptionModule));
    }

    @Override
    public void inject(ContentEngine contentEngine)
    {
        contentEngineMembersInjector.injectMembers(contentEngine);
    }

    @Override
    public void inject(AccountEngine accountEngine)
    {
        accountEngineMembersInjector.injectMembers(accountEngine);
    }

    @Override
    public AudioEngineService audioEngineService()
    {
        // The first call builds the client, Gson, executor and Retrofit chain; later calls return
        // the cached service.
        return provideAudioEngineServiceProvider.get();
    }

    @Override
    public MrCrypto mrCrypto()
    {
        return provideMrCryptoProvider.get();
    }

    public static final class Builder
    {
        private NetworkModule networkModule;

        private ParsingModule parsingModule;

        private EncryptionModule encryptionModule;

        private Builder()
        {
        }

        /**
         * networkModule has no fallback because NetworkModule needs an endpoint, a session
         * provider and a log level. The parsing and encryption modules fall back to no-argument
         * instances.
         */
        public AudioEngineComponent build()
        {
            if (networkModule == null)
            {
                throw new IllegalStateException("networkModule must be set");
            }
            if (parsingModule == null)
            {
                this.parsingModule = new ParsingModule();
            }
            if (encryptionModule == null)
            {
                this.encryptionModule = new EncryptionModule();
            }
            return new DaggerAudioEngineComponent(this);
        }

        /**
         * A null module is rejected here with NullPointerException, so build only throws
         * IllegalStateException when this setter was never called.
         */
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

        public Builder encryptionModule(EncryptionModule encryptionModule)
        {
            if (encryptionModule == null)
            {
                throw new NullPointerException("encryptionModule");
            }
            this.encryptionModule = encryptionModule;
            return this;
        }
    }
}
