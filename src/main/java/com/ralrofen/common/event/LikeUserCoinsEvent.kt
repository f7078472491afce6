package com.ralrofen.common.event

/** A coin was spent to unlock the user [userId] in the likes-me list. */
data class LikeUserCoinsEvent(
    var userId: String = "",
)
