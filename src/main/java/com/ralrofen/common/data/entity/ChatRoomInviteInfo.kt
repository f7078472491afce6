package com.ralrofen.common.data.entity

/**
 * The topic room an invitation message points to (the message's x_info, as JSON): id is the room
 * id, name its title.
 */
data class ChatRoomInviteInfo(
    var id: String = "",
    var name: String = "",
    var description: String = "",
    var ownerId: String = "",
    var coverId: String = "",
)
