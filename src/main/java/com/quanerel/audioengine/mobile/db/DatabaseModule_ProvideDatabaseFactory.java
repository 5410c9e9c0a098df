/*
 * Produces a BriteDatabase by asking the module to build one from a SqlBrite and an
 * SQLiteOpenHelper, pulling both from its providers on every get(). It does no caching itself,
 * which is why DaggerDatabaseComponent wraps it in a ScopedProvider. create() is the static entry
 * the component uses, and a null from the module becomes a NullPointerException.
 */
package com.quanerel.audioengine.mobile.db;

import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import dagger.internal.Factory;

import javax.inject.Provider;

public final  class DatabaseModule_ProvideDatabaseFactory implements Factory<BriteDatabase> {
  private final DatabaseModule module;
  private final Provider<SqlBrite> sqlBriteProvider;
  private final Provider<SQLiteOpenHelper> helperProvider;

  /**
   * The asserts only run when assertions are enabled; otherwise null arguments are stored as
   * given.
   */
  public DatabaseModule_ProvideDatabaseFactory(DatabaseModule module, Provider<SqlBrite> sqlBriteProvider, Provider<SQLiteOpenHelper> helperProvider) {  
    assert module != null;
    this.module = module;
    assert sqlBriteProvider != null;
    this.sqlBriteProvider = sqlBriteProvider;
    assert helperProvider != null;
    this.helperProvider = helperProvider;
  }

  @Override
  public BriteDatabase get() {  
    // The component passes scoped providers here, so these get() calls return the shared SqlBrite
    // and helper rather than new ones.
    BriteDatabase provided = module.provideDatabase(sqlBriteProvider.get(), helperProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<BriteDatabase> create(DatabaseModule module, Provider<SqlBrite> sqlBriteProvider, Provider<SQLiteOpenHelper> helperProvider) {  
    return new DatabaseModule_ProvideDatabaseFactory(module, sqlBriteProvider, helperProvider);
  }
}
