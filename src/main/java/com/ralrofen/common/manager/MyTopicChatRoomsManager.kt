package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/** The topic chat rooms of the signed-in user, read from the server and kept for the session. */
class MyTopicChatRoomsManager private constructor() {

    companion object {
        val instance: MyTopicChatRoomsManager by lazy { MyTopicChatRoomsManager() }

        @JvmName("instanceOf")
        fun getInstance(): MyTopicChatRoomsManager = instance
    }

    private val rooms = mutableListOf<ChatRoomTopicListEntity>()

    fun getMyTopicChatRoomList(): MutableList<ChatRoomTopicListEntity> = rooms.toMutableList()

    /** Refreshes the list from the server. */
    fun getMyTopicChatRoomList(owner: LifecycleOwner?) {
        ApiService.api.getMyTopicChatRooms()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner = owner, onSuccess = {
                rooms.clear()
                rooms.addAll(it)
            }))
    }
}
