package com.ralrofen.common.event

import com.ralrofen.common.data.entity.CompanionAttendEntity

/** The host accepted the join request of [companionAttendEntity]. */
data class CompanionAcceptRequestEvent(val companionAttendEntity: CompanionAttendEntity)
