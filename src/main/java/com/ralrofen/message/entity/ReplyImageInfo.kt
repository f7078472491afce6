package com.ralrofen.message.entity

/**
 * The image a reply quotes.
 */
data class ReplyImageInfo(
    var replyImageUrl: String = "",
)
