package com.ralrofen.message.entity

import androidx.room.TypeConverters

/**
 * What a reply message quotes: the quoted message's id (history_id), its sender's name, its type
 * (replyTypeId as text, replyType) and its text, image or voice.
 */
data class ReplyInfo(
    var replyContent: String = "",
    var history_id: String = "",
    var to_username: String = "",
    var replyToAnonymousName: String = "",
    var replyTypeId: String = "",
    var replyType: Int = 0,
    @field:TypeConverters(ReplyImageInfoConverter::class)
    var replyImage: ReplyImageInfo = ReplyImageInfo(),
    @field:TypeConverters(ReplyVoiceInfoConverter::class)
    var replyVoice: ReplyVoiceInfo = ReplyVoiceInfo(),
)
