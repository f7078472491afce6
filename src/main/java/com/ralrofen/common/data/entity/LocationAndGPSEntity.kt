package com.ralrofen.common.data.entity

import java.io.Serializable

/** A device position: coordinates and the address found for them. */
data class LocationAndGPSEntity(
    var lat: Double = 0.0,
    var lon: Double = 0.0,
    var curAddress: String? = null,
    /** The region of the position, when known. */
    var countryId: String = "",
    var stateId: String = "",
    var city: String = "",
    var state: String = "",
    var country: String = "",
) : Serializable {
    /** True while no position is known. */
    val isEmpty: Boolean get() = curAddress.isNullOrEmpty() && lat == 0.0 && lon == 0.0

    /** "City, State, Country" from the parts known, else the address found. */
    fun toDotAddressContainCountry(): String =
        listOf(city, state, country).filter { it.isNotEmpty() }.joinToString(", ").ifEmpty { curAddress.orEmpty() }
}
