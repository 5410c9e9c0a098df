/*
 * Builds the HTTP stack as Dagger singletons. First comes an OkHttpClient with 90-second timeouts,
 * optional header logging, an optional cache and per-request headers. Next is a Retrofit instance
 * over that client, which uses the Gson from the included ParsingModule and a shared cached thread
 * pool for callbacks. Last is the AudioEngineService proxy that Retrofit creates. Constructor
 * arguments are only stored, and the providers read them later, so the session ID is fetched on
 * every request rather than once.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.config.LogLevel;
import com.google.gson.Gson;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import dagger.Provides;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

@dagger.Module(
        includes = ParsingModule.class
)
public class NetworkModule {
    private SessionProvider mSessionProvider;
    private Cache mCache;
    private String mEndPoint;
    private LogLevel mLogLevel;

    public NetworkModule(String endPoint, SessionProvider sessionProvider, LogLevel logLevel) {
        mEndPoint = endPoint;
        // With no cache argument the client has no response cache, because provideOkHttpClient
        // skips setCache on null.
        mCache = null;
        mSessionProvider = sessionProvider;
        mLogLevel = logLevel;
    }

    public NetworkModule(String endPoint, SessionProvider sessionProvider, Cache cache, LogLevel logLevel) {
        mEndPoint = endPoint;
        mCache = cache;
        mSessionProvider = sessionProvider;
        mLogLevel = logLevel;
    }

    @Provides
    @Singleton
    Executor provideExecutor() {
        // This is an unbounded pool that reuses idle threads, and Retrofit delivers callbacks on
        // it.
        return Executors.newCachedThreadPool();
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient() {

        OkHttpClient okHttpClient = new OkHttpClient();

        // Only VERBOSE turns on logging, and only of request and response headers, not bodies;
        // every other level logs nothing here.
        if (mLogLevel == LogLevel.VERBOSE) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            okHttpClient.interceptors().add(loggingInterceptor);
        }

        if (mCache != null) {
            okHttpClient.setCache(mCache);
        }

        okHttpClient.setReadTimeout(90, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(90, TimeUnit.SECONDS);

        // As a network interceptor this runs for each request sent over the network, including
        // redirects and retries, but not for cached responses. Each request gets the current
        // session key and a fresh random UUID as its request ID.
        okHttpClient.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(final Chain chain) throws IOException {
                final Request request = chain.request();

                final Request.Builder builder = request.newBuilder()
                        .addHeader("Session-Key", mSessionProvider.getSessionId())
                        .addHeader("X-Request-Id", UUID.randomUUID().toString());

                final Request newRequest = builder.build();

                final Response response = chain.proceed(newRequest);

                return response;
            }
        });

        return okHttpClient;
    }

    @Provides
    @Singleton
    Retrofit provideRetrofit(OkHttpClient okClient, Gson gson, Executor executor) {
        Retrofit.Builder builder = new Retrofit.Builder();

        builder.client(okClient)
                .baseUrl(mEndPoint)
                .addConverterFactory(GsonConverterFactory.create(gson))
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).callbackExecutor(executor);

        return builder.build();
    }

    @Provides
    @Singleton
    AudioEngineService provideAudioEngineService(Retrofit retrofit) {
        return retrofit.create(AudioEngineService.class);
    }

}
