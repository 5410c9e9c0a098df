/*
 * Adapts DatabaseModule.provideDatabase to a Dagger Factory. Each get pulls the SqlBrite and the
 * SQLiteOpenHelper from their providers and passes both to the module, with no caching of its own;
 * DaggerDatabaseComponent wraps it in a scoped provider so the database can be reused.
 */
package com.quanerel.audioengine.listening.db;

import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DatabaseModule_ProvideDatabaseFactory implements Factory<BriteDatabase> {
  private final DatabaseModule module;

  private final Provider<SqlBrite> sqlBriteProvider;

  private final Provider<SQLiteOpenHelper> helperProvider;

  public DatabaseModule_ProvideDatabaseFactory(
      DatabaseModule module,
      Provider<SqlBrite> sqlBriteProvider,
      Provider<SQLiteOpenHelper> helperProvider) {
    assert module != null;
    this.module = module;
    assert sqlBriteProvider != null;
    this.sqlBriteProvider = sqlBriteProvider;
    assert helperProvider != null;
    this.helperProvider = helperProvider;
  }

  @Override
  public BriteDatabase get() {
    BriteDatabase provided =
        module.provideDatabase(sqlBriteProvider.get(), helperProvider.get());
    // A null from the module becomes an immediate NullPointerException, so the graph never hands
    // out a null database.
    if (provided == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<BriteDatabase> create(
      DatabaseModule module,
      Provider<SqlBrite> sqlBriteProvider,
      Provider<SQLiteOpenHelper> helperProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(module, sqlBriteProvider, helperProvider);
  }
}
