package com.ralrofen.message.entity

/**
 * One sticker of the chat's sticker panel: its [id] (what a sticker message carries), a drawable
 * [resource] (small icon stickers) or an APNG file under assets ([assetResource], animated
 * stickers), and the [description] shown for it (e.g. "[HEARTS]").
 */
data class StickerIconInfo(
    val id: Int,
    val resource: Int,
    val description: String,
    val assetResource: String,
)
