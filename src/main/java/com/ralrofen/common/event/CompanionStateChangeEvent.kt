package com.ralrofen.common.event

import com.ralrofen.common.data.entity.CompanionAttendEntity

/**
 * The signed-in user's state on fun event [companionId] changed: [buttonState] is the new button
 * status (negative = unchanged) and [attendEntity], when set, is a new attendee.
 */
data class CompanionStateChangeEvent(
    val companionId: String,
    val buttonState: Int = -1,
    val attendEntity: CompanionAttendEntity? = null,
)
