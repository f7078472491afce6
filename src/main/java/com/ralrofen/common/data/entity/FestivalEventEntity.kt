package com.ralrofen.common.data.entity

/**
 * The festival event running now, if any (status), and its id.
 */
data class FestivalEventEntity(
    var status: Boolean = false,
    var eventId: String = "",
)
