/*
 * Opens one shared SQLite database of states per country and serves a single LocationDao that
 * reads it. On first creation it builds the table and its country index, then fills them from the
 * states.csv asset, skipping the header line and blank lines.
 */
package com.ralrofen.common.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralrofen.libs.BaseApplication

/**
 * The local place database (states of each country), kept in "location.db" on the device and
 * filled on creation from the shipped assets/states.csv (id,countryId,name,abbr).
 */
class LocationDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "location.db", null, 1) {

    companion object {
        /**
         * Built lazily on first access from the application context, so the process keeps one
         * helper.
         */
        val instance: LocationDatabase by lazy { LocationDatabase(BaseApplication.gContext) }

        @JvmName("instanceOf")
        fun getInstance(): LocationDatabase = instance
    }

    private val dao by lazy { LocationDao(this) }

    fun locationDao(): LocationDao = dao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE state (id TEXT PRIMARY KEY, countryId TEXT NOT NULL, name TEXT NOT NULL, abbr TEXT NOT NULL DEFAULT '')")
        // Serves the countryId lookup that LocationDao runs, sorted by name.
        db.execSQL("CREATE INDEX state_country ON state(countryId)")
        BaseApplication.gContext.assets.open("states.csv").bufferedReader().useLines { lines ->
            lines.drop(1).filter { it.isNotBlank() }.forEach {
                // Each line must split into exactly four comma-free fields to match the four
                // placeholders.
                db.execSQL("INSERT INTO state (id, countryId, name, abbr) VALUES (?, ?, ?, ?)", it.split(',').toTypedArray())
            }
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
