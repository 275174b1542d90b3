// Stand-in for React Native's ReactDatabaseSupplier (com.facebook.react.modules.storage): the SQLite
// helper of the "RKStorage" database where React Native's async storage keeps its key/value pairs.
package com.facebook.react.modules.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReactDatabaseSupplier extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "RKStorage";
    static final String TABLE_CATALYST = "catalystLocalStorage";

    private static ReactDatabaseSupplier instance;

    private ReactDatabaseSupplier(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    public static synchronized ReactDatabaseSupplier getInstance(Context context) {
        if (instance == null) {
            instance = new ReactDatabaseSupplier(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CATALYST + " (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // one version so far
    }

    /** Deletes every stored pair and closes the connection. */
    public synchronized void clearAndCloseDatabase() {
        getWritableDatabase().delete(TABLE_CATALYST, null, null);
        close();
    }
}
