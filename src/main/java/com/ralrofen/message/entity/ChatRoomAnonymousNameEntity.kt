package com.ralrofen.message.entity

/**
 * The name and picture the user goes by in the anonymous chat room.
 */
data class ChatRoomAnonymousNameEntity(
    var anonymousName: String = "",
    var anonymousAvatar: String = "",
)
