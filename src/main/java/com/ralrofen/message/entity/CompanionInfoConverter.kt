package com.ralrofen.message.entity

import androidx.room.TypeConverter
import com.ralrofen.libs.utils.json.JsonUtil

/** Stores a message's companion invitation ([CompanionInfo]) in one text column as JSON. */
class CompanionInfoConverter {
    @TypeConverter
    fun infoToString(info: CompanionInfo?): String = info?.let { JsonUtil.toJson(it) } ?: ""

    @TypeConverter
    fun stringToInfo(text: String?): CompanionInfo? = try {
        if (text.isNullOrBlank()) null else JsonUtil.fromJson(text, CompanionInfo::class.java)
    } catch (e: Exception) {
        null
    }
}
