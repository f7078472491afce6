package com.ralrofen.common.data.entity

/** One page of a topic room search and how many rooms match in all. */
data class SearchChatRoomTopicListEntity(
    var list: List<ChatRoomTopicListEntity> = emptyList(),
    var total: Int = 0,
)
