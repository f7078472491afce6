package com.ralrofen.message.db

/**
 * Where a conversation partner lives, stored flat in the user_tab row.
 */
data class Location(
    var city: String? = "",
    var cityId: String? = "",
    var country: String? = "",
    var countryId: String? = "",
    var state: String? = "",
    var stateId: String? = "",
)
