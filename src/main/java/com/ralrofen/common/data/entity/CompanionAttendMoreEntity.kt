package com.ralrofen.common.data.entity

import java.io.Serializable

/** Privacy state of an event attendee: profile hidden (1), gender hidden from (gender key). */
data class CompanionAttendMoreEntity(
    val hidden: Int = 0,
    val hiddenGender: Int = 0,
) : Serializable
