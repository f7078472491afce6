package com.ralrofen.common.data.entity

import java.io.Serializable

/** A city of a state (GET location/cityList). */
data class CityEntity(
    var cityId: String = "",
    var cityName: String = "",
) : Serializable
