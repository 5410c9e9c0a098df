/*
 * Dagger module that builds the database stack in three steps. It creates a SqlBrite instance,
 * then a DatabaseHelper opened on the Context from the included ApplicationModule, then a
 * BriteDatabase that wraps that helper with the SqlBrite instance. Each is @Singleton, so every
 * consumer shares one helper and one BriteDatabase.
 */
package com.quanerel.audioengine.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanerel.audioengine.ParsingModule;
import com.quanerel.audioengine.mobile.ApplicationModule;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * The engine's audioengine.db, wrapped in SqlBrite so PersistenceEngine gets queries as
 * Observables.
 */
@dagger.Module(includes = {ApplicationModule.class, ParsingModule.class})
public class DatabaseModule {
    public DatabaseModule() {
    }

    @Provides
    @Singleton
    SqlBrite provideSqlBrite() {
        return SqlBrite.create();
    }

    @Provides
    @Singleton
    SQLiteOpenHelper provideSQLiteOpenHelper(Context context) {
        return new DatabaseHelper(context);
    }

    @Provides
    @Singleton
    BriteDatabase provideDatabase(SqlBrite sqlBrite, SQLiteOpenHelper helper) {
        return sqlBrite.wrapDatabaseHelper(helper);
    }
}
