package com.ralrofen.message.entity

/**
 * The socket frame reacting to the message [messageId] with [reaction] (a
 * MessageReactionTypeIdEnum value); [active] 1 adds it, 2 takes it back.
 */
data class ReactionSendEntity(
    var messageType: String = "",
    var reaction: Int = 0,
    var active: Int = 1,
    var fromUid: String = "",
    var username: String = "",
    var toUid: String = "",
    var messageId: String = "",
    var roomId: String = "",
)
