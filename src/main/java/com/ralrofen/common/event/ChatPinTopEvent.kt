package com.ralrofen.common.event

/** The conversation with [userId] was pinned to the top of the Messages list ([isPinUp]) or unpinned. */
data class ChatPinTopEvent(
    val userId: String,
    val isPinUp: Boolean,
) {
    val pinTop: Boolean get() = isPinUp
}
