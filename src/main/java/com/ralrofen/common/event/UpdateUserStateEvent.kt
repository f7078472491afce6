package com.ralrofen.common.event

/**
 * A user's block state changed: isBlocked = 1 blocked by me, 0 unblocked, -1 unchanged.
 */
data class UpdateUserStateEvent(
    var userId: String = "",
    var isBlocked: Int = -1,
    @set:JvmName("setBlockedValue")
    var blocked: Int = -1,
    var isHideFormSearch: Int = -1,
    var isLiked: Int = -1,
    var canWink: Int = -1,
)
