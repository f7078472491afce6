package com.ralrofen.common.event

/** The chat with [userId] was left with [daftStr] typed and not sent ("" = no draft). */
data class ChatSaveDraftEvent(
    val userId: String?,
    val daftStr: String,
)
