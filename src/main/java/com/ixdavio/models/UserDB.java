/*
 * Opens the local SQLite database named User through SQLiteOpenHelper and exposes raw queries,
 * inserts and deletes on its user table. One cached SQLiteDatabase handle is reused and opened on
 * first use.
 */
package com.ixdavio.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//用户数据库访问类
public class UserDB extends SQLiteOpenHelper{

    private SQLiteDatabase db;
    private static final String dbName = "User";
    /**
     * Version 1 with an empty onUpgrade, so the table shape comes only from createtb on first
     * creation.
     */
    private static final int version = 1;
    private static final String createtb = "create table user(id int,name varchar(50),token varchar(200),nick varchar(50)," +
            "sig varchar(200),info varchar(200),extra varchar(200),unused varchar(200))";

    public UserDB(Context context) {
        super(context, dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase _db) {
        // Caches the handle passed during creation, so the first query after creation does not
        // open it again.
        this.db=_db;
        this.db.execSQL(createtb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //查询
    public Cursor query(String _query,String[] args)
    {
        if(this.db==null)this.db=this.getWritableDatabase();
        return this.db.rawQuery(_query, args);
    }

    //插入
    public long insert(ContentValues values){if(this.db==null)this.db=this.getWritableDatabase();return this.db.insert("user", null, values);}

    //按id删除用户
    public int delete(String[] ids){if(this.db==null)this.db=this.getWritableDatabase();return this.db.delete("user", "id=?", ids);}

    //关闭
    @Override
    public void close() {
        // Closes the cached handle, opening it first when none is held yet.
        if(this.db==null)this.db=this.getWritableDatabase();
        this.db.close();
    }

}
