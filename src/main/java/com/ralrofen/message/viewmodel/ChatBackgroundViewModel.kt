/*
 * Holds the theme picker's backgrounds in one LiveData. originTheme and customTheme filter it by
 * type on every read. remove and addFirst set a new list instead of changing the old one in place,
 * so observers see each change.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.message.msgenum.MessageChatThemeType

/** The chat backgrounds the theme picker shows; every change sets [chatBackgroundList] again. */
class ChatBackgroundViewModel : ViewModel() {

    val chatBackgroundList = MutableLiveData<MutableList<ChatBackgroundListEntity>>(mutableListOf())

    /** The built-in backgrounds (system pictures and animations). */
    val originTheme: List<ChatBackgroundListEntity>
        get() = chatBackgroundList.value.orEmpty().filter { it.type == MessageChatThemeType.SYSTEM.value || it.type == MessageChatThemeType.LOTTIE.value }

    /** The pictures I uploaded. */
    val customTheme: List<ChatBackgroundListEntity>
        get() = chatBackgroundList.value.orEmpty().filter { it.type == MessageChatThemeType.CUSTOM.value }

    fun remove(entity: ChatBackgroundListEntity) {
        // Drops every entry with the same attachId, so duplicates go too. An unknown attachId
        // still sets the value again and notifies observers.
        chatBackgroundList.value = chatBackgroundList.value.orEmpty().filter { it.attachId != entity.attachId }.toMutableList()
    }

    fun addFirst(entity: ChatBackgroundListEntity) {
        val list = chatBackgroundList.value.orEmpty()
        // Adds nothing when the attachId is already listed. Otherwise the entity goes first: [b,
        // c] becomes [a, b, c].
        if (list.none { it.attachId == entity.attachId }) chatBackgroundList.value = (listOf(entity) + list).toMutableList()
    }
}
