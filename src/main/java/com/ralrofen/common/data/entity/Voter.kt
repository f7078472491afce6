package com.ralrofen.common.data.entity

import java.io.Serializable

/** A user who liked (voted for) a story. */
data class Voter(
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var avatarThumb: String = "",
) : Serializable
