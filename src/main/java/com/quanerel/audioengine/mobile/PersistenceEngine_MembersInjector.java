/*
 * Supplies the BriteDatabase for a PersistenceEngine; PersistenceEngine's constructor triggers
 * this through the component, so each new instance gets its db from dbProvider.
 */
package com.quanerel.audioengine.mobile;

import com.squareup.sqlbrite.BriteDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PersistenceEngine_MembersInjector implements MembersInjector<PersistenceEngine> {
  private final Provider<BriteDatabase> dbProvider;

  public PersistenceEngine_MembersInjector(Provider<BriteDatabase> dbProvider) {  
    assert dbProvider != null;
    this.dbProvider = dbProvider;
  }

  @Override
  public void injectMembers(PersistenceEngine instance) {   
    // A null instance fails at once with a NullPointerException that names the cause.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.db = dbProvider.get();
  }

  public static MembersInjector<PersistenceEngine> create(Provider<BriteDatabase> dbProvider) {  
      return new PersistenceEngine_MembersInjector(dbProvider);
  }
}
