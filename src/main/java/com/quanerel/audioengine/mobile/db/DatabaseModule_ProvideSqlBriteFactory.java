/*
 * Gives out the SqlBrite from DatabaseModule.provideSqlBrite. That method makes a new one with
 * SqlBrite.create() each time get() is called, since nothing here caches it. A null result would
 * raise NullPointerException.
 */
package com.quanerel.audioengine.mobile.db;

import com.squareup.sqlbrite.SqlBrite;

import dagger.internal.Factory;

public final class DatabaseModule_ProvideSqlBriteFactory implements Factory<SqlBrite> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideSqlBriteFactory(DatabaseModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public SqlBrite get() {
    SqlBrite provided = module.provideSqlBrite();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SqlBrite> create(DatabaseModule module) {
    return new DatabaseModule_ProvideSqlBriteFactory(module);
  }
}
