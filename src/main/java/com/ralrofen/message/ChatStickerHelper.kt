package com.ralrofen.message

import com.ralrofen.message.entity.StickerIconInfo

/**
 * Looks up the stickers a sticker message names. A sticker message's text is the sticker's id;
 * older messages may carry the sticker's description instead, so both are matched.
 */
object ChatStickerHelper {

    fun getStickerIconList(): ArrayList<StickerIconInfo> = StickerIconListProvider()

    fun getStickerApngList(): ArrayList<StickerIconInfo> = StickerApngListProvider()

    private fun find(list: List<StickerIconInfo>, message: String): StickerIconInfo? {
        val text = message.trim()
        val id = text.toIntOrNull()
        return list.firstOrNull { (id != null && it.id == id) || it.description == text }
    }

    /** The description of the icon sticker [message] names, or null when it names none. */
    fun getIconDescription(message: String): String? = find(getStickerIconList(), message)?.description

    /** The description of the animated sticker [message] names, or null when it names none. */
    fun getJsonEmojiDescription(message: String): String? = find(getStickerApngList(), message)?.description

    /** The assets path of the animated sticker [message] names ("" when it names none). */
    fun getJson(message: String): String = find(getStickerApngList(), message)?.assetResource.orEmpty()
}
