package com.ralrofen.common.data.entity

import android.os.Bundle
import java.io.Serializable

/**
 * A topic room as answered by create; userId is its owner.
 */
data class ChatRoomTopicCreateEntity(
    var roomId: String = "",
    var userId: String = "",
    var title: String = "",
    var description: String = "",
    var coverId: String = "",
    var coverUrl: String = "",
) : Serializable {

    /** The extras the topic detail screen reads. */
    fun jumpToTopicDetail(): Bundle = Bundle().apply {
        putString("CHAT_ROOM_GROUP_ID", roomId)
        putString("CHAT_ROOM_GROUP_TITLE", title)
        putString("CHAT_ROOM_TOPIC_COVER_ID", coverId)
        putString("CHAT_ROOM_TOPIC_DESCRIPTION", description)
        putString("CHAT_ROOM_TOPIC_OWNER_ID", userId)
    }
}
