package com.ralrofen.message.entity

import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * One frame of the chat socket as the app reads it (field names are the frame's JSON keys).
 * [type] is a [com.ralrofen.message.msgenum.MessageTypeEnum] value and says which of the fields
 * are filled:
 * - "connected": [imClientId], the id the server gave this connection.
 * - "group_uids": the chat-room group ids ([groupId], [maleGroupId], [femaleGroupId],
 *   [anonymousGroupId]) and this user's [chatroomStatus].
 * - "say" / "recall" / "reaction": a one-to-one message between [fromUid] and [toUid] in
 *   [roomId]: [messageId], [localId] (the sender's own id for the send), [typeId]
 *   ([com.ralrofen.message.msgenum.MessageTypeIdEnum] value), [content], [url], [attachId],
 *   [duration], [width] / [height], [x_info], [time] / [created] (s), [status], [reactionType], and
 *   the sender's [username], [avatar], [gender]; an event invite or join request also [companyInfo].
 * - "say_to_group" / "say_to_anonymous_group": a chat-room message in [groupType] / [groupId].
 * - "set_group_status": [imChatRoomUserId]'s new [chatroomStatus].
 * - "error" / "group_error": [code] and [message], with the [localId] of the failed send.
 * - "notification" / "popup_notification": [category], [title], [content] and the user it is
 *   about ([userId], [username], [avatar], [gender], [hidden], [hiddenGender]).
 */
data class CommonMessageResponseEntity(
    var type: String = "",
    var code: Int = 0,
    var message: String = "",
    var category: String = "",
    var title: String = "",
    var content: String = "",
    var imClientId: String = "",
    var uid: String = "",
    var clientMessageId: String = "",

    var groupId: String = "",
    var maleGroupId: String = "",
    var femaleGroupId: String = "",
    var anonymousGroupId: String = "",
    var groupType: String = "",
    var imChatRoomUserId: String = "",
    var chatroomStatus: Int = 0,

    var fromUid: String = "",
    var toUid: String = "",
    var roomId: String = "",
    var messageId: String = "",
    var localId: String = "",
    var detectId: String = "",
    var typeId: Int = 0,
    var attachId: String = "",
    var url: String = "",
    var duration: Int = 0,
    var width: Int = 0,
    var height: Int = 0,
    var x_info: String = "",
    var status: Int = 0,
    var reactionType: Int = 0,
    var time: Long = 0L,
    var created: Long = 0L,
    var companyInfo: CompanionInfo? = null,

    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var gender: Int = 0,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
) {
    /**
     * The video-call state carried in [x_info] (a [VideoStatus] as JSON); status 0 when there is
     * none or it cannot be read.
     */
    fun xInfoLocalStatus(): VideoStatus =
        if (x_info.isBlank()) VideoStatus() else try {
            JsonUtil.fromJson(x_info, VideoStatus::class.java) ?: VideoStatus()
        } catch (e: Exception) {
            VideoStatus()
        }
}
