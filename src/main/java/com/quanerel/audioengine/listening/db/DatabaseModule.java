/*
 * A Dagger module that builds the listening database in steps: the stored context feeds
 * DatabaseHelper, and SqlBrite wraps that helper into a BriteDatabase. Every binding is
 * @Singleton, so within one component each object is built once and then shared.
 */
package com.quanerel.audioengine.listening.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * The listening tracker's audio-engine-listening.db, wrapped in SqlBrite.
 */
@dagger.Module
public class DatabaseModule {
    private Context mContext;

    public DatabaseModule(Context context) {
        // The context is kept as given and returned by provideContext; it is not checked here.
        mContext = context;
    }

    @Provides
    @Singleton
    Context provideContext() {
        return mContext;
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
        // The SqlBrite and the helper come from the two bindings above, so the database wraps the
        // same singletons.
        return sqlBrite.wrapDatabaseHelper(helper);
    }
}
