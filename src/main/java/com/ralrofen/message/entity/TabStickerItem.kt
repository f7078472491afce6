package com.ralrofen.message.entity

/**
 * One tab of the sticker panel: a drawable [resource] or an APNG under assets ([assetResource]) as
 * its icon, and the page [type] it opens (a MessageTypeIdEnum value).
 */
data class TabStickerItem(
    val index: Int,
    val resource: Int,
    val type: Int,
    val assetResource: String = "",
)
