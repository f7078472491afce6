package com.ralrofen.common.data

/** Where the search looks: anywhere, a chosen region, or around the current location. */
enum class BrowseLocationType {
    ANYWHERE, REGION, CURRENT_LOCATION
}
