/*
 * Builds the SQLiteOpenHelper for DatabaseModule on request. Each get() first asks contextProvider
 * for a Context and then hands it to module.provideSQLiteOpenHelper, so the Context is fetched
 * again on every call. create() is a static shorthand for the constructor.
 */
package com.quanerel.audioengine.listening.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DatabaseModule_ProvideSQLiteOpenHelperFactory implements Factory<SQLiteOpenHelper> {
  private final DatabaseModule module;

  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideSQLiteOpenHelperFactory(DatabaseModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public SQLiteOpenHelper get() {
    SQLiteOpenHelper provided = module.provideSQLiteOpenHelper(contextProvider.get());
    // A null from the module becomes a NullPointerException here, so callers of get() never
    // receive null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SQLiteOpenHelper> create(DatabaseModule module, Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideSQLiteOpenHelperFactory(module, contextProvider);
  }
}
