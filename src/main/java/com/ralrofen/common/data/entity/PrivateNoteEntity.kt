package com.ralrofen.common.data.entity

/**
 * A private note the signed-in user keeps about another member ([userId]), with what the note list
 * shows of that member. [created] is the note's last change in epoch seconds; [blocked] /
 * [blockedMe] are 1 when either side blocked the other.
 */
data class PrivateNoteEntity(
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var age: Int = 0,
    var genderId: Long = 0,
    var state: String = "",
    var location: LocationEntity = LocationEntity(),
    var note: String = "",
    var created: Long = 0,
    var isHideProfile: Boolean = false,
    var blocked: Int = 0,
    var blockedMe: Int = 0,
)
