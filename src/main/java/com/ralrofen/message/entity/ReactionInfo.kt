package com.ralrofen.message.entity

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * One reaction kind on a chat message: its [type] (a MessageReactionTypeIdEnum value), how many
 * reacted so ([total]) and whether I did ([reacted] 1).
 */
data class ReactionInfo(
    var reacted: Int = 0,
    var total: Int = 0,
    var type: Int = 0,
)

/**
 * Stores a message's reactions in one text column as JSON.
 */
class ReactionInfoConverter {
    @TypeConverter
    fun listToString(list: MutableList<ReactionInfo>?): String = JsonUtil.toJson(list ?: mutableListOf<ReactionInfo>())

    @TypeConverter
    fun stringToList(text: String?): MutableList<ReactionInfo> {
        if (text.isNullOrEmpty()) return mutableListOf()
        return try {
            JsonUtil.fromJson<MutableList<ReactionInfo>?>(text, object : TypeToken<MutableList<ReactionInfo>>() {}.type)
                ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }
}
