package com.ralrofen.common.data

/** The discover search filter. */
data class SearchFilterEntity(
    var locationType: BrowseLocationType = BrowseLocationType.ANYWHERE,
)
