package com.ralrofen.message.entity

/**
 * The message being answered while a reply is typed (kept as the chat's reply draft): its id,
 * type (MessageTypeIdEnum value as text), text, picture or voice length.
 */
data class MessageReplyCacheEntity(
    var content: String = "",
    var messageId: String = "",
    var imageTypeUrl: String = "",
    var messageType: String = "",
    var voiceDuration: String = "",
)
