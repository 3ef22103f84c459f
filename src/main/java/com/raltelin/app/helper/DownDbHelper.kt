/*
 * Creates the SQLite schema for a down_video table when the database file is first made, through
 * the onCreate hook of SQLiteOpenHelper.
 */
package com.raltelin.app.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DownDbHelper(val ctx: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(ctx, name, factory, version){
    /**
     * Rows are keyed by an autoincrementing integer id, and the other columns hold text or integer
     * values.
     */
    private val CREATE_DOWN_VIDEO_TABLE = "create table down_video (id integer primary key autoincrement, xid varchar(32), vid varchar(32), fs varchar(10),title varchar(200),imgs varchar(500),keys varchar(20),qxds varchar(20),ln integer,stat integer,exts varchar(20),status integer)"


    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_DOWN_VIDEO_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
