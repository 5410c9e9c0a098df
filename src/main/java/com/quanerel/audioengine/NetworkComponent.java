/*
 * Dagger component that exposes NetworkModule's singleton-scoped OkHttpClient to code outside the
 * dependency graph.
 */
package com.quanerel.audioengine;

import com.squareup.okhttp.OkHttpClient;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {NetworkModule.class})
public interface NetworkComponent {
    OkHttpClient okHttpClient();
}
