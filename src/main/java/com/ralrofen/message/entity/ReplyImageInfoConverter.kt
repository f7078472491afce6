/*
 * Room converter pair for a reply's quoted image, stored as JSON text: a null object writes a null
 * column, and a null or empty column reads back as an empty ReplyImageInfo.
 */
package com.ralrofen.message.entity

import androidx.room.TypeConverter
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * Stores a [ReplyImageInfo] in one text column as JSON.
 */
class ReplyImageInfoConverter {
    @TypeConverter
    fun objectToString(info: ReplyImageInfo?): String? = info?.let { JsonUtil.toJson(it) }

    @TypeConverter
    fun stringToObject(text: String?): ReplyImageInfo =
        if (text.isNullOrEmpty()) ReplyImageInfo() else JsonUtil.fromJson(text, ReplyImageInfo::class.java) ?: ReplyImageInfo()
}
