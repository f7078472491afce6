/*
 * Writes a message response into the local store once the existing conversation row is known. If
 * the row has no messageId (null or empty), the response is converted into a new row and inserted.
 * Otherwise, the stored video chat message's content, status and duration are updated. Each branch
 * logs which path ran.
 */
package com.ralrofen.message.fragment

import android.text.TextUtils
import com.ralrofen.libs.utils.Flog
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity

class ConversationUpdater(
    private val responseEntity: CommonMessageResponseEntity,
    private val fragment: ChatFragment
) : (Conversation) -> Unit {
    override fun invoke(it: Conversation) {
        if (TextUtils.isEmpty(it.messageId)) {
            val chatMessageViewEntity = ChatMessageViewEntity(responseEntity)
            val conversation = MessageUtil.chatMessageConvertToMessageRepository(chatMessageViewEntity)
            fragment.messageConversationViewModel.insertConversationItem(conversation)
            Flog.e("updateConversationByMessageId:insertConversationItem")
        } else {
            Flog.e("updateConversationByMessageId:updateVideoChatMessageContentByMessageId")
            // This update is keyed by the response's messageId, not by the looked-up row's, and
            // the status comes from xInfoLocalStatus().
            fragment.messageConversationViewModel.updateVideoChatMessageContentByMessageId(
                responseEntity.messageId,
                responseEntity.content,
                responseEntity.xInfoLocalStatus().status,
                responseEntity.duration
            )
        }
    }
}
