/*
 * Called through the component from QuanerelFileResolver's constructor; since MobileEngineModule
 * provides PersistenceEngine as a singleton, every resolver built from one component shares the
 * same instance.
 */
package com.quanerel.audioengine.mobile;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the single injected PersistenceEngine field of a QuanerelFileResolver.
 */
public final class QuanerelFileResolver_MembersInjector implements MembersInjector<QuanerelFileResolver> {
  private final Provider<PersistenceEngine> mPersistenceEngineProvider;

  public QuanerelFileResolver_MembersInjector(Provider<PersistenceEngine> mPersistenceEngineProvider) {  
    // Checked only when assertions are enabled; otherwise a null provider fails on the first
    // injectMembers call.
    assert mPersistenceEngineProvider != null;
    this.mPersistenceEngineProvider = mPersistenceEngineProvider;
  }

  @Override
  public void injectMembers(QuanerelFileResolver instance) {   
    // A null instance fails at once with a NullPointerException that names the cause.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mPersistenceEngine = mPersistenceEngineProvider.get();
  }

  public static MembersInjector<QuanerelFileResolver> create(Provider<PersistenceEngine> mPersistenceEngineProvider) {  
      return new QuanerelFileResolver_MembersInjector(mPersistenceEngineProvider);
  }
}
