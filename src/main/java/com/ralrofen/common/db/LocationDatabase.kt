package com.ralrofen.common.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralrofen.libs.BaseApplication

/**
 * The local place database (states of each country), kept in "location.db" on the device.
 */
class LocationDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "location.db", null, 1) {

    companion object {
        val instance: LocationDatabase by lazy { LocationDatabase(BaseApplication.gContext) }

        @JvmName("instanceOf")
        fun getInstance(): LocationDatabase = instance
    }

    private val dao by lazy { LocationDao(this) }

    fun locationDao(): LocationDao = dao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE state (id TEXT PRIMARY KEY, countryId TEXT NOT NULL, name TEXT NOT NULL, abbr TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE INDEX state_country ON state(countryId)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
