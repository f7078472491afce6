/*
 * Resends a message flagged for inappropriate content, given its stored row. The old row is
 * deleted unless its url matches the last item in the adapter. A copy of the row is then sent
 * again, either by its remote url or by compressing its local photo.
 */
package com.ralrofen.message.fragment

import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * 不良内容重发
 */
class InappropriateContentResend(
    private val fragment: ChatFragment,
    private val result: CommonMessageResponseEntity
) : (Conversation) -> Unit {
    override fun invoke(data: Conversation) {
        // The copy is taken before any deletion so the resend still has the row's fields.
        val resend = data.copy()

        /**
         * 不是会话界面最后一条消息时，删除原消息
         */
        if (fragment.adapter.data.last().url != data.url) {
            // Deletion is keyed by the response's localId, and the callback receives the copy.
            fragment.messageConversationViewModel.deleteMessageByLocalId(
                result.localId,
                roomId = fragment.extraUserData?.roomId.toString(),
                DeleteMessageCallback(resend, fragment)
            )
        }

        if(resend.url?.startsWith("http") == true) {//图片有链接文件
            val sendMessage = SendMessageEntity(
                messageType = MessageTypeEnum.SAY.value,
                toUid = fragment.extraUserData?.userId?:"",
                messageContent = "[Image]",
                messageTypeId = MessageTypeIdEnum.IMAGE.value,
                attachId = resend.attachId,
                messageUrl = resend.url ?: "",
                localId = result.localId,
                isResend = 1,
                detectId = result.detectId
            )
            fragment.sendMessage(sendMessage)
        }else{
            // With no remote url, the local file is compressed and sent under the original
            // localId; if the path is null, nothing is sent.
            resend.localPhotoPath?.let {
                fragment.compressorAndSendImage(it, resend.localId, it)
            }
        }
    }
}
