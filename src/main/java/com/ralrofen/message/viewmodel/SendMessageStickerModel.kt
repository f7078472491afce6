package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.message.entity.StickerIconInfo

/**
 * What the sticker panel picked, for the chat that hosts it to send: a built-in sticker with its
 * message type ([sticker]), a custom sticker or GIF picture ([customSticker]), or a request to add
 * a custom sticker ([addCustomStickerRequest]).
 */
class SendMessageStickerModel : ViewModel() {
    val sticker = MutableLiveData<Pair<Int, StickerIconInfo>>()
    val customSticker = MutableLiveData<PhotoEntity>()
    val addCustomStickerRequest = MutableLiveData<Long>()

    fun sendSticker(type: Int, item: StickerIconInfo) {
        sticker.value = type to item
    }

    fun sendCustomSticker(photoEntity: PhotoEntity) {
        customSticker.value = photoEntity
    }

    fun addCustomSticker() {
        addCustomStickerRequest.value = System.currentTimeMillis()
    }
}
