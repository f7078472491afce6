package com.ralrofen.common.data.entity

import java.io.Serializable

data class LocationEntity(
    var countryId: String = "",
    var stateId: String = "",
    var cityId: String = "",
    var country: String = "",
    var state: String = "",
    var city: String = "",
    /** Country abbreviation (e.g. "US") and dialing code (e.g. "1"). */
    var countAbbr: String = "",
    var countCode: String = "",
    var stateAbbr: String = "",
    /** The street or venue within the place (a fun event's destination). */
    var detailLocation: String? = null,
) : Serializable {
    /** The names a moment's place is given in: [countryAbbr] is [countAbbr]. */
    constructor(city: String, state: String, countryAbbr: String, country: String, stateAbbr: String) :
        this(country = country, state = state, city = city, countAbbr = countryAbbr, stateAbbr = stateAbbr)

    /**
     * No place chosen yet: no country is set.
     */
    fun isEmpty(): Boolean = countryId.isEmpty() || countryId == "0"

    /** "City, State, Country", leaving out empty parts. */
    fun toDotAddress(): String = listOf(city, state, country).filter { it.isNotBlank() }.joinToString(", ")

    /** "City, State, Country" (the state by its abbreviation when there is one), leaving out empty parts. */
    fun toDotAddressContainCountry(): String =
        listOf(city, stateAbbr.ifBlank { state }, country).filter { it.isNotBlank() }.joinToString(", ")

    /** "City, State". */
    fun toDotAddressNotIncludeCountry(): String = listOf(city, state).filter { it.isNotBlank() }.joinToString(", ")

    /** The country (region) of this place. */
    fun getCountyStr(): String = country
}
