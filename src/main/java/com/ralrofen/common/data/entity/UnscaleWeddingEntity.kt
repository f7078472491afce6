package com.ralrofen.common.data.entity

/** A wedding company of the upscale wedding list. */
data class UnscaleWeddingEntity(
    var id: String = "",
    var subject: String = "",
    var address: String = "",
    var location: String = "",
    var phone: String = "",
    var url: String = "",
    var content: String = "",
    var photos: List<String> = emptyList(),
)

/** A city the upscale wedding list can be narrowed to. */
data class WeddingCityLocationEntity(var cityId: String = "", var cityName: String = "", var stateName: String = "")

/** The cities of the upscale wedding list. */
data class WeddingCityInfoEntity(var cities: List<WeddingCityLocationEntity> = emptyList())

fun WeddingCityInfoEntity.toList(): List<WeddingCityLocationEntity> = cities
