/*
 * Implements ParsingComponent, which only exposes a Gson built from ParsingModule. A type adapter
 * factory feeds a GsonBuilder, which feeds Gson, and each step is cached by ScopedProvider.
 * create() is shorthand for builder().build() with the default module, so callers can get a
 * configured Gson without any network module.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.model.util.AudioEngineTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerParsingComponent implements ParsingComponent
{
    private Provider<AudioEngineTypeAdapterFactory> provideAudioEngineTypeAdapterFactoryProvider;

    private Provider<GsonBuilder> provideGsonBuilderProvider;

    private Provider<Gson> provideGsonProvider;

    private DaggerParsingComponent(Builder builder)
    {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static ParsingComponent create()
    {
        return builder().build();
    }

    /**
     * Order follows the dependencies: the adapter factory provider must exist before the builder
     * provider, and the builder provider before Gson.
     */
    private void initialize(final Builder builder)
    {
        this.provideAudioEngineTypeAdapterFactoryProvider =
            ScopedProvider.create(ParsingModule_ProvideAudioEngineTypeAdapterFactoryFactory.create(builder.parsingModule));
        this.provideGsonBuilderProvider =
            ScopedProvider.create(
                ParsingModule_ProvideGsonBuilderFactory.create(builder.parsingModule, provideAudioEngineTypeAdapterFactoryProvider));
        this.provideGsonProvider =
            ScopedProvider.create(ParsingModule_ProvideGsonFactory.create(builder.parsingModule, provideGsonBuilderProvider));
    }

    @Override
    public Gson gson()
    {
        // Repeated calls on one component return the same Gson, while separate components each
        // build their own.
        return provideGsonProvider.get();
    }

    public static final class Builder
    {
        private ParsingModule parsingModule;

        private Builder()
        {
        }

        /**
         * ParsingModule is this component's only module and falls back to a new instance, so build
         * never throws.
         */
        public ParsingComponent build()
        {
            if (parsingModule == null)
            {
                this.parsingModule = new ParsingModule();
            }
            return new DaggerParsingComponent(this);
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
