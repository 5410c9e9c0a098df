/*
 * Dagger members injector that sets ListeningTracker's db field, fetching from the provider on
 * each injection.
 */
package com.quanerel.audioengine.listening;

import com.squareup.sqlbrite.BriteDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ListeningTracker_MembersInjector implements MembersInjector<ListeningTracker> {
  private final Provider<BriteDatabase> dbProvider;

  public ListeningTracker_MembersInjector(Provider<BriteDatabase> dbProvider) {  
    // The constructor's null check is an assert, so it runs only when assertions are enabled.
    assert dbProvider != null;
    this.dbProvider = dbProvider;
  }

  @Override
  public void injectMembers(ListeningTracker instance) {  
    // Rejects a null target with a NullPointerException that names the cause.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.db = dbProvider.get();
  }

  public static MembersInjector<ListeningTracker> create(Provider<BriteDatabase> dbProvider) {  
    return new ListeningTracker_MembersInjector(dbProvider);
  }
}
