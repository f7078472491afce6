package com.ralrofen.common.data.entity

/**
 * The number of topic rooms, in `ret`.
 */
data class ChatRoomTopicCountEntity(
    var ret: Int = 0,
)
