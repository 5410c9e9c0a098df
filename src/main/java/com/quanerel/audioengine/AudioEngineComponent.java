/*
 * Dagger component that joins the network, encryption and parsing modules. It injects both engine
 * classes and exposes the REST service and MrCrypto.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.crypt.MrCrypto;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {NetworkModule.class, EncryptionModule.class, ParsingModule.class})
public interface AudioEngineComponent
{
    void inject(AccountEngine accountEngine);

    void inject(ContentEngine contentEngine);

    AudioEngineService audioEngineService();

    MrCrypto mrCrypto();

}
