package com.ralrofen.message

/** The conversation partner [userId] can be reached again: the stored row shows them as active. */
data class UpdateConversationEvent(
    val userId: String,
)
