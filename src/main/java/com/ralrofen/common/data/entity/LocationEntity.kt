package com.ralrofen.common.data.entity

import java.io.Serializable

data class LocationEntity(
    var countryId: String = "",
    var stateId: String = "",
    var cityId: String = "",
    var country: String = "",
    var state: String = "",
    var city: String = "",
) : Serializable {
    /**
     * No place chosen yet: no country is set.
     */
    fun isEmpty(): Boolean = countryId.isEmpty() || countryId == "0"
}
