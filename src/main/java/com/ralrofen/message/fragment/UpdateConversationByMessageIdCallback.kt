/*
 * Takes the stored conversation looked up for a message response and updates it through the
 * fragment's view model. It either inserts a new conversation item built from the response, or
 * updates that message's content, local status and duration.
 */
package com.ralrofen.message.fragment

import android.text.TextUtils
import com.ralrofen.libs.utils.Flog
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity

private class UpdateConversationByMessageIdCallback(
  private val responseEntity: CommonMessageResponseEntity,
  private val fragment: ConversationFragment,
) : (Conversation) -> Unit {
  override fun invoke(it: Conversation) {
    // A null or empty messageId on the looked-up conversation takes the insert path, and any other
    // value takes the update path.
    if (TextUtils.isEmpty(it.messageId)) {
      fragment.messageUsersViewModel.insertConversationItem(
        MessageUtil.chatMessageConvertToMessageRepository(ChatMessageViewEntity(responseEntity))
      )
      Flog.e("updateConversationByMessageId:insertConversationItem")
    } else {
      Flog.e("updateConversationByMessageId:updateVideoChatMessageContentByMessageId")
      // The update is keyed by the response's messageId, not by the looked-up conversation's
      // messageId.
      fragment.messageUsersViewModel.updateVideoChatMessageContentByMessageId(
        responseEntity.messageId, responseEntity.content, responseEntity.xInfoLocalStatus().status, responseEntity.duration
      )
    }
  }
}
