/*
 * Supplies the sticker icon list, and each call returns a new empty ArrayList.
 */
package com.ralrofen.message

import com.ralrofen.message.entity.StickerIconInfo

object StickerIconListProvider : () -> ArrayList<StickerIconInfo> {

    override fun invoke(): ArrayList<StickerIconInfo> = arrayListOf()

}
