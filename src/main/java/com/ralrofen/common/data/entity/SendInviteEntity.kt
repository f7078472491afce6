package com.ralrofen.common.data.entity

/**
 * An invitation sent as a chat message over the socket: type "say" to toUserId, with the room in
 * x_info (a [ChatRoomInviteInfo] as JSON) and localId marking this send.
 */
data class SendInviteEntity(
    var type: String = "",
    var toUserId: String = "",
    var content: String = "",
    var localId: String = "",
    var x_info: String = "",
    var msgTypeId: Int = 0,
)
