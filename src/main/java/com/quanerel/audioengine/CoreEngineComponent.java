/*
 * Top-level component that hands out one AccountEngine and one ContentEngine per component
 * instance, both built by CoreEngineModule.
 */
package com.quanerel.audioengine;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {CoreEngineModule.class})
public interface CoreEngineComponent
{
    AccountEngine accountEngine();

    ContentEngine contentEngine();

}
