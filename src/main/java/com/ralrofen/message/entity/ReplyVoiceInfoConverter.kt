/*
 * Room converter pair for a reply's quoted voice, stored as JSON text: a null object writes a null
 * column, and a null or empty column reads back as an empty ReplyVoiceInfo.
 */
package com.ralrofen.message.entity

import androidx.room.TypeConverter
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * Stores a [ReplyVoiceInfo] in one text column as JSON.
 */
class ReplyVoiceInfoConverter {
    @TypeConverter
    fun objectToString(info: ReplyVoiceInfo?): String? = info?.let { JsonUtil.toJson(it) }

    @TypeConverter
    fun stringToObject(text: String?): ReplyVoiceInfo =
        if (text.isNullOrEmpty()) ReplyVoiceInfo() else JsonUtil.fromJson(text, ReplyVoiceInfo::class.java) ?: ReplyVoiceInfo()
}
