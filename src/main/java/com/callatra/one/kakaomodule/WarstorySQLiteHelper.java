/*
 * Opens WarstoryTable.db through SQLiteOpenHelper. On creation it builds a gcmdevice key/value
 * table, seeded with a DEVICE_REGID row whose value is empty, and a gcmlist table of delays,
 * texts, due and send times and a sent flag. Any version change drops both tables and builds them
 * again, so stored rows are lost.
 */
package com.callatra.one.kakaomodule;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WarstorySQLiteHelper extends SQLiteOpenHelper {
    final String TAG = "WARSTORY_SQLITE_HELPER";

    public WarstorySQLiteHelper(Context context)
    {
        // Version 5 is what SQLiteOpenHelper compares with the stored version to decide whether
        // onUpgrade runs.
        super(context, "WarstoryTable.db", null, 5);
    }
     
    public WarstorySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase _db)
    {
        Log.i(TAG, "onCreate()");
        String sql;
        sql = "CREATE TABLE gcmdevice (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT);";
        _db.execSQL(sql);
        sql = "CREATE TABLE gcmlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, delay INT, ticker TEXT, title TEXT, message TEXT, duetime DATE, sendtime DATE, sended INT);";
        _db.execSQL(sql);

        // The row with _id 1 and key DEVICE_REGID exists from creation onward, with an empty
        // value.
        String deviceregid = "insert into gcmdevice VALUES (1,\"DEVICE_REGID\",\"\")";
        _db.execSQL(deviceregid);
    }

    @Override
    public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
    {
        Log.i(TAG, "onUpgrade()");
        // Old and new versions are not checked, so an upgrade from 4 to 5, or from 1 to 5, wipes
        // both tables the same way before onCreate rebuilds them.
        _db.execSQL("DROP TABLE IF EXISTS gcmdevice");
        _db.execSQL("DROP TABLE IF EXISTS gcmlist");
        onCreate(_db);
    }

}
