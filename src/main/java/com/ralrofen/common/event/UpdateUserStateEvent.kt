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
    /** 1: the user's profile became hidden from me. */
    var isHidden: Int = -1,
    /** 1: the user and I matched. */
    var isMatched: Int = -1,
    /** The match with the user was removed (unmatched). */
    var removedMatch: Boolean = false,
    /** The user unmatched me from the chat. */
    var chatUnMatch: Boolean = false,
    /** The user's "new" mark was cleared elsewhere. */
    var updateNewStatus: Boolean = false,
    /** The expired match with the user was renewed. */
    var rematch: Boolean = false,
) {
    // Callers that name the state "blocked" mean the same block state the lists read as isBlocked.
    init { if (isBlocked == -1) isBlocked = blocked }

    /** The names the fun-event comments give: [uid] the user, [block] the block state. */
    constructor(uid: String, block: Int) : this(userId = uid, isBlocked = block)

    /** The user I blocked (the story lists' name): [userId] when [isBlocked] is 1. */
    val blockedUserId: String get() = if (isBlocked == 1) userId else ""

    /** Marks [id] as the user I blocked. */
    fun setBlockedUserId(id: String) {
        userId = id
        isBlocked = 1
    }

    /** The names the question comments give: [isBlock] the block state. */
    constructor(uid: String, isBlock: Int, vararg none: Unit) : this(userId = uid, isBlocked = isBlock)
}
