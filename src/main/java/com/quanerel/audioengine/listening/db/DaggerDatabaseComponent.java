/*
 * Builds the object graph for the listening database. The builder requires a DatabaseModule, and
 * initialize wires scoped providers so that SqlBrite and the Context feed the SQLiteOpenHelper,
 * and both feed the BriteDatabase. inject hands the BriteDatabase provider to a ListeningTracker's
 * members injector. Each ScopedProvider creates its value on the first get and reuses it
 * afterwards, so one component yields one database instance across all injections.
 */
package com.quanerel.audioengine.listening.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanerel.audioengine.listening.ListeningTracker;
import com.quanerel.audioengine.listening.ListeningTracker_MembersInjector;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import dagger.MembersInjector;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerDatabaseComponent implements DatabaseComponent {
  private Provider<SqlBrite> provideSqlBriteProvider;

  private Provider<Context> provideContextProvider;

  private Provider<SQLiteOpenHelper> provideSQLiteOpenHelperProvider;

  private Provider<BriteDatabase> provideDatabaseProvider;

  private MembersInjector<ListeningTracker> listeningTrackerMembersInjector;

  private DaggerDatabaseComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider must be assigned before a later factory is created with it, since
   * the factories keep the provider references passed here.
   */
  private void initialize(final Builder builder) {

    this.provideSqlBriteProvider =
        ScopedProvider.create(DatabaseModule_ProvideSqlBriteFactory.create(builder.databaseModule));

    this.provideContextProvider =
        ScopedProvider.create(DatabaseModule_ProvideContextFactory.create(builder.databaseModule));

    this.provideSQLiteOpenHelperProvider =
        ScopedProvider.create(
            DatabaseModule_ProvideSQLiteOpenHelperFactory.create(
                builder.databaseModule, provideContextProvider));

    this.provideDatabaseProvider =
        ScopedProvider.create(
            DatabaseModule_ProvideDatabaseFactory.create(
                builder.databaseModule, provideSqlBriteProvider, provideSQLiteOpenHelperProvider));

    this.listeningTrackerMembersInjector =
        ListeningTracker_MembersInjector.create(provideDatabaseProvider);
  }

  /**
   * Fills the tracker's injected members from the scoped database provider, so repeated injections
   * share one BriteDatabase.
   */
  @Override
  public void inject(ListeningTracker listeningTracker) {
    listeningTrackerMembersInjector.injectMembers(listeningTracker);
  }

  public static final class Builder {
    private DatabaseModule databaseModule;

    private Builder() {}

    /**
     * The module has no default, so build throws IllegalStateException instead of wiring factories
     * with a null module.
     */
    public DatabaseComponent build() {
      if (databaseModule == null) {
        throw new IllegalStateException("databaseModule must be set");
      }
      return new DaggerDatabaseComponent(this);
    }

    /**
     * A null module is rejected at once with NullPointerException, and the builder is returned for
     * chaining.
     */
    public Builder databaseModule(DatabaseModule databaseModule) {
      if (databaseModule == null) {
        throw new NullPointerException("databaseModule");
      }
      this.databaseModule = databaseModule;
      return this;
    }
  }
}
