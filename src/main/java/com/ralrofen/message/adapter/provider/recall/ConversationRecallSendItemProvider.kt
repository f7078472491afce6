package com.ralrofen.message.adapter.provider.recall

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/** A message I took back: "You unsent a message" in its place. */
class ConversationRecallSendItemProvider : MessageBaseItemProvider() {
    /**
     * No MESSAGE_TYPE_FOR_RECEIVE offset, so only my own recalls reach this provider.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value

    override val layoutId: Int = R.layout.item_conversation_recall_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The original content is never shown here.
        helper.setText(R.id.tv_conversation, string(R.string.sender_recall))
    }
}
