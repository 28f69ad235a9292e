// A small stand-in for the ActiveAndroid ORM, which is not served by any registry,
// written for this project.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the app's one database. Tables are created when a model class is first used.
 */
public final class ActiveAndroid {

    private static final String DATABASE_NAME = "activeandroid.db";

    private static Context appContext;
    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    /**
     * Opens (creates) the database. Calling it again with the same application does nothing;
     * with another application (a new test run, for example) it reopens the database there.
     */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (helper != null && app == appContext) {
            return;
        }
        if (helper != null) {
            try {
                helper.close();
            } catch (RuntimeException ignored) {
                // the old database may already be gone
            }
        }
        appContext = app;
        helper = new SQLiteOpenHelper(app, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are created lazily by TableInfo
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The open database; initialize must have run.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return helper.getWritableDatabase();
    }
}
