package com.ralrofen.message.entity

/** Parts of a conversation's last-message x_info (JSON) the Messages list reads. */
data class XInfoTentorGif(
    var tentorGif: Int = 0,
)

data class XInfoTentorCard(
    var type: String = "",
)

/** A wink that invites to a topic room: the room's id and name. */
data class XInfoChatRoomInviteWink(
    var winkChatRoomId: String = "",
    var roomName: String = "",
)

data class XInfoInviteTopic(
    var name: String = "",
)

data class XInfoTeamChannelJump(
    var replaceList: List<XInfoReplaceItem> = emptyList(),
)

data class XInfoReplaceItem(
    var replaceContent: String = "",
)
