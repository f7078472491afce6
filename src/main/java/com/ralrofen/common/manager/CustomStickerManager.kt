package com.ralrofen.common.manager

/**
 * The stickers the user made, kept for the chat sticker panel.
 */
class CustomStickerManager private constructor() {

    companion object {
        val instance: CustomStickerManager by lazy { CustomStickerManager() }

        @JvmName("instanceOf")
        fun getInstance(): CustomStickerManager = instance
    }

    val customStickerList: MutableList<Any> = mutableListOf()

    fun clearCustomSticker() {
        customStickerList.clear()
    }
}
