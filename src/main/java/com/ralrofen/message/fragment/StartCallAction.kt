/*
 * Starts a video call from the chat. It builds a video call message, adds a matching local message
 * to the chat, then sends the invite as one JSON string. A single generated id is shared by both
 * messages. With no user data on the fragment, the receiver id falls back to an empty string.
 */
package com.ralrofen.message.fragment

import com.ralrofen.common.R
import com.ralrofen.common.data.MessageVideoStatusEnum
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.libs.extend.int__3
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import java.util.UUID

class StartCallAction(
    private val fragment: ChatFragment

) : () -> Unit {
    override fun invoke() {
        // The random UUID after the prefix makes each call id distinct, and it serves as the
        // localId of both the sent and the local message.
        val callId = "android-" + UUID.randomUUID()
        val sayType = MessageTypeEnum.SAY.value
        val trtcTypeId = MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value
        val toUserId = fragment.extraUserData?.userId ?: ""
        val roomId = fragment.extraUserData?.roomId.toString()
        val defaultStatus = MessageVideoStatusEnum.UNKNOWN.value
        val xInfoJson = JsonUtil.toJson(VideoStatus(defaultStatus))
        // The time limit is read from this integer resource through int__3 and sent as
        // trtcTimeLimit.
        val trtcTimeLimitLength = fragment.int__3(R.integer.trtc_video_time_limit_length)

        val message = SendMessageEntity(
            messageType = sayType,
            toUid = toUserId,
            messageContent = "[Video call]",
            messageTypeId = trtcTypeId,
            localId = callId,
            liveRoomId = roomId,
            x_info = xInfoJson,
            trtcTimeLimit = trtcTimeLimitLength
        )
        val emptyXInfoJson = JsonUtil.toJson(VideoStatus(defaultStatus))
        // The local message is built before the invite goes out, with the same type id and content
        // text and a status of UNKNOWN.
        fragment.buildLocalSendMessage(
            contentType = trtcTypeId,
            content = "[Video call]",
            localId = callId, xInfo = emptyXInfoJson
        )
        // The whole entity, including its x_info JSON, is serialized into one string for the
        // invite.
        val messageJson = JsonUtil.toJson(message)
        fragment.sendVideoInviteMessage(messageJson)
    }
}
