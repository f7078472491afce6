package com.ralrofen.common.event

/**
 * The chat with [userId] was opened, so its unread count is cleared; [openFrom] tells from where
 * (e.g. "Offline_Push" when a push opened it).
 */
data class UpdateConversationItemUnReadNumber(
    val userId: String,
    val openFrom: String,
)
