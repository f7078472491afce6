package com.ralrofen.common.data.config

/** One place of a location list (a country, state or city): id, name and abbreviation. */
data class TypeLocationEntity(
    var id: Long = 0,
    var name: String = "",
    var abbr: String = "",
)
