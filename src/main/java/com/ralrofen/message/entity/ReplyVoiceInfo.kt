package com.ralrofen.message.entity

/**
 * The voice message a reply quotes; voiceDuration as the server sends it (seconds, text).
 */
data class ReplyVoiceInfo(
    var voiceDuration: String = "",
)
