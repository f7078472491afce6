package com.ralrofen.common.db

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A state (or province) of a country. */
data class StateEntity(val id: String, val countryId: String, val name: String, val abbr: String)

/** Reads and stores the states of [LocationDatabase]. */
class LocationDao internal constructor(private val db: LocationDatabase) {

    suspend fun getStateListByCountryId(countryId: String): List<StateEntity> = withContext(Dispatchers.IO) {
        db.readableDatabase.rawQuery("SELECT id, countryId, name, abbr FROM state WHERE countryId = ? ORDER BY name", arrayOf(countryId)).use { c ->
            generateSequence { if (c.moveToNext()) StateEntity(c.getString(0), c.getString(1), c.getString(2), c.getString(3)) else null }.toList()
        }
    }

    suspend fun getStates(countryId: String): List<StateEntity> = getStateListByCountryId(countryId)
}

/** The name the fun-event form gives a state row. */
typealias DbStateEntity = StateEntity
