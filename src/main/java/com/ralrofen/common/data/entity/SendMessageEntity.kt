package com.ralrofen.common.data.entity

/**
 * A frame the app sends over the chat socket (field names are the frame's JSON keys).
 *
 * A one-to-one message ([messageType] "say"): to [toUid] in the conversation [liveRoomId], with
 * [messageTypeId] (a MessageTypeIdEnum value), [messageContent], the uploaded [messageUrl] /
 * [attachId] of an image or voice note (and where it lies on this device, [messageLocalUrl]),
 * [duration] (s), [x_info] (e.g. a video-call state as JSON), [localId] (this send's own id, so
 * the answer can be matched to it), [isResend] 1 when sent again, [isDetected] / [detectId] for
 * images checked for nudity, [messageId] of the message a video-call state belongs to and the
 * call's [trtcTimeLimit].
 * A chat-room state change ([messageType] "set_group_status"): [user_id]'s [chatroom_status] in
 * [group_id], with [msg_no] identifying the frame.
 */
data class SendMessageEntity(
    var messageType: String = "",
    var toUid: String = "",
    var liveRoomId: String = "",
    var messageTypeId: Int = 0,
    var messageContent: String? = "",
    var messageUrl: String? = "",
    var messageLocalUrl: String? = "",
    var attachId: String? = "",
    var duration: Int = 0,
    var x_info: String = "",
    var localId: String = "",
    var isResend: Int = 0,
    var isDetected: Int = 0,
    var detectId: String = "",
    var messageId: String = "",
    var trtcTimeLimit: Int = 0,
    var group_id: String = "",
    var user_id: String? = "",
    var chatroom_status: Int = 0,
    var msg_no: String = "",
)
