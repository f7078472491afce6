package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ChatBackgroundListEntity

/**
 * The background of the conversation with [userId] changed ([typeId] the chat-theme message type:
 * a new custom background [themeData], or back to the default).
 */
data class ClearConversationChatBackgroundEvent(
    val userId: String,
    val typeId: Int,
    val themeData: ChatBackgroundListEntity = ChatBackgroundListEntity(),
)
