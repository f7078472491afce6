package com.ralrofen.common.data.entity

import java.io.Serializable

/** A device position: coordinates and the address found for them. */
data class LocationAndGPSEntity(
    var lat: Double = 0.0,
    var lon: Double = 0.0,
    var curAddress: String? = null,
) : Serializable
