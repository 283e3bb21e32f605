/*
 * Opens a SQLite database named DBr at version 1 through SQLiteOpenHelper. Creation defines no
 * tables and upgrades do nothing, so the schema stays empty.
 */
package com.ixdavio.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBRec extends SQLiteOpenHelper {
    private static final String dbName="DBr";
    private static final int version=1;
    private SQLiteDatabase db;
    public static DBRec newInstance(Context context) {
        return new DBRec(context);
    }
    public DBRec(Context context) {
        super(context, dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase _db) {
        db=_db;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
