/*
 * SQLite helper that creates and upgrades the contactinfo, history and remind tables, and offers
 * open-run-close helpers used by DBOperate. Every query or statement opens the database, runs once
 * and closes it, so no connection outlives a call.
 */
package com.obtenix.qmsdk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBService extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on existing files, which rebuilds the tables below.
     */
    private static final int DATABASE_VERSION = 3;

    public DBService(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // 头像数据表
        String sql = "create table [contactinfo]([contactid] varchar(20) primary key,[portraitfile] varchar(200))";
        db.execSQL(sql);

        //历史记录数据表
        sql = "create table [history]([contactid] varchar(20),[time] varchar(50),[duration] int,[videomessagefile] varchar(200),[msg_type] int,[msg_content] varchar(255),[isownerfirst] int,[isvideomessage] int,[readflag] int)";
        db.execSQL(sql);

        //定时器 数据 表
        sql = "drop table if exists [remind]";
        // On a fresh file no remind table exists yet, so the drop does nothing and the create
        // follows.
        db.execSQL(sql);
        sql = "create table [remind]([type] int,[mms] varchar(65535),[period] varchar(20),[delay] varchar(20),[week] varchar(20),[enable] varchar(20),[name] varchar(20),[localpath] varchar(100))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // 头像数据表
        String sql = "drop table if exists [contactinfo]";
        db.execSQL(sql);

        sql = "create table [contactinfo]([contactid] varchar(20) primary key,[portraitfile] varchar(200))";
        db.execSQL(sql);

        //历史记录数据表
        sql = "drop table if exists [history]";
        db.execSQL(sql);

        sql = "create table [history]([contactid] varchar(20),[time] varchar(50),[duration] int,[videomessagefile] varchar(200),[msg_type] int,[msg_content] varchar(255),[isownerfirst] int,[isvideomessage] int,[readflag] int)";
        db.execSQL(sql);

        //timerdb
        if(oldVersion < 3) {
            sql = "drop table if exists [remind]";
            db.execSQL(sql);
            sql = "create table [remind]([type] int,[mms] varchar(65535),[period] varchar(20),[delay] varchar(20),[week] varchar(20),[enable] varchar(20),[name] varchar(20),[localpath] varchar(100))";
            db.execSQL(sql);
        }

    }

    /**
     * 查询
     * @param sql SQL语句
     * @param bindArgs 查询参数
     * @return 查询结果游标
     */
    public Cursor query(String sql, String[] bindArgs) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, bindArgs);
        // 关闭数据库前先让游标加载数据
        cursor.getCount();
        // Closing here is why the cursor is loaded first; callers must still close the returned
        // cursor themselves.
        db.close();
        return cursor;
    }

    /**
     * 执行sql
     * @param sql SQL语句
     * @param bindArgs Object数组
     */
    public void execSQL(String sql, Object[] bindArgs) {
        SQLiteDatabase db = getWritableDatabase();
        // bindArgs fill the ? placeholders in order.
        db.execSQL(sql, bindArgs);
        db.close();
    }


    public void execSQL(String sql) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }
}
