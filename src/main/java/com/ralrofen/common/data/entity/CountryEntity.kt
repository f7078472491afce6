package com.ralrofen.common.data.entity

import java.io.Serializable

/** A country (GET location/countryList): countAbbr e.g. "US", countCode the dialing code. */
data class CountryEntity(
    var countryId: String = "",
    var country: String = "",
    var countAbbr: String = "",
    var countCode: String = "",
) : Serializable
