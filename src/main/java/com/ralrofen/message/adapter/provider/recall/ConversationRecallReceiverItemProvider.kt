/*
 * Shows the notice for a recalled message from the other party by filling the receiver_recall
 * format string with chatUserName. It adds no other binding beyond the base provider's convert,
 * and it reuses the send-side recall layout.
 */
package com.ralrofen.message.adapter.provider.recall

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationRecallReceiverItemProvider(private val chatUserName: String) :
    MessageBaseItemProvider() {
    /**
     * Adding the receive offset to the recall type gives received recalls their own view type,
     * kept apart from sent recalls.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_recall_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        helper.setText(R.id.tv_conversation, String.format(string(R.string.receiver_recall), chatUserName))
    }
}
