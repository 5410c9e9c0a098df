/*
 * Dagger component that exposes the singleton Gson configured by ParsingModule.
 */
package com.quanerel.audioengine;

import com.google.gson.Gson;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {ParsingModule.class})
public interface ParsingComponent {
    Gson gson();
}
