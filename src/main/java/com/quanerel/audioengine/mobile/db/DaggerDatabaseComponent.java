/*
 * Builds the database object graph for a PersistenceEngine. The Builder collects modules, build()
 * fills in defaults and constructs the component, and initialize() wires the providers in
 * dependency order. The SqlBrite, SQLiteOpenHelper and BriteDatabase providers are wrapped in
 * ScopedProvider, so each is created once per component instance and then reused; the Context
 * provider is not wrapped. inject(PersistenceEngine) passes the shared BriteDatabase provider
 * through the members injector, while inject(AudioEngineProvider) injects nothing.
 */
package com.quanerel.audioengine.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanerel.audioengine.ParsingModule;
import com.quanerel.audioengine.mobile.ApplicationModule;
import com.quanerel.audioengine.mobile.ApplicationModule_ProvideContextFactory;
import com.quanerel.audioengine.mobile.AudioEngineProvider;
import com.quanerel.audioengine.mobile.PersistenceEngine;
import com.quanerel.audioengine.mobile.PersistenceEngine_MembersInjector;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final  class DaggerDatabaseComponent implements DatabaseComponent {
  private Provider<SqlBrite> provideSqlBriteProvider;
  private Provider<Context> provideContextProvider;
  private Provider<SQLiteOpenHelper> provideSQLiteOpenHelperProvider;
  private Provider<BriteDatabase> provideDatabaseProvider;
  private MembersInjector<PersistenceEngine> persistenceEngineMembersInjector;

  private DaggerDatabaseComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Order matters here: each factory keeps the provider references it is given, so the Context
   * provider must be assigned before the helper factory is built. Both the SqlBrite and helper
   * providers must exist before the database factory is built, or a null would be captured.
   */
  private void initialize(final Builder builder) {  
    this.provideSqlBriteProvider = ScopedProvider.create(DatabaseModule_ProvideSqlBriteFactory.create(builder.databaseModule));
    this.provideContextProvider = ApplicationModule_ProvideContextFactory.create(builder.applicationModule);
    this.provideSQLiteOpenHelperProvider = ScopedProvider.create(DatabaseModule_ProvideSQLiteOpenHelperFactory.create(builder.databaseModule, provideContextProvider));
    this.provideDatabaseProvider = ScopedProvider.create(DatabaseModule_ProvideDatabaseFactory.create(builder.databaseModule, provideSqlBriteProvider, provideSQLiteOpenHelperProvider));
    this.persistenceEngineMembersInjector = PersistenceEngine_MembersInjector.create(provideDatabaseProvider);
  }

  @Override
  public void inject(AudioEngineProvider audioEngineProvider) {
    // The no-op injector leaves the AudioEngineProvider unchanged, so this component supplies it
    // with no dependencies.
    MembersInjectors.<AudioEngineProvider>noOp().injectMembers(audioEngineProvider);
  }

  @Override
  public void inject(PersistenceEngine persistenceEngine) {
    persistenceEngineMembersInjector.injectMembers(persistenceEngine);
  }


  public static final class Builder {
    private DatabaseModule databaseModule;
    private ApplicationModule applicationModule;
    private ParsingModule parsingModule;
  
    private Builder() {  
    }
  
    /**
     * databaseModule and parsingModule fall back to fresh instances when unset, but
     * applicationModule has no default and must be passed in before build().
     */
    public DatabaseComponent build() {  
      if (databaseModule == null) {
        this.databaseModule = new DatabaseModule();
      }
      if (applicationModule == null) {
        throw new IllegalStateException("applicationModule must be set");
      }
      if (parsingModule == null) {
        this.parsingModule = new ParsingModule();
      }
      return new DaggerDatabaseComponent(this);
    }
  
    /**
     * Each setter rejects null immediately and returns this, so calls can be chained. A module can
     * therefore only be missing at build() if its setter was never called.
     */
    public Builder databaseModule(DatabaseModule databaseModule) {  
      if (databaseModule == null) {
        throw new NullPointerException("databaseModule");
      }
      this.databaseModule = databaseModule;
      return this;
    }
  
    public Builder applicationModule(ApplicationModule applicationModule) {  
      if (applicationModule == null) {
        throw new NullPointerException("applicationModule");
      }
      this.applicationModule = applicationModule;
      return this;
    }
  
    public Builder parsingModule(ParsingModule parsingModule) {  
      if (parsingModule == null) {
        throw new NullPointerException("parsingModule");
      }
      this.parsingModule = parsingModule;
      return this;
    }
  }
}
