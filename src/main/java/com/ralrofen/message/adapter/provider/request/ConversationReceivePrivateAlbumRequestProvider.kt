package com.ralrofen.message.adapter.provider.request

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * The partner's request to see my private album, with its accept (msgAcceptRequest) and decline
 * (refused_access_private) buttons; ConversationAdapterHelper answers them. Once answered
 * (canAccessMyPrivate 1 granted, 3 refused) the accept button shows the answer and decline hides.
 */
class ConversationReceivePrivateAlbumRequestProvider(private val chatUserName: String) : MessageBaseItemProvider() {

    override val itemViewType: Int =
        MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_private_album_request_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        helper.setText(R.id.tv_conversation, string(R.string.chat3_private_album_request, chatUserName))
        val answered = item.canAccessMyPrivate == 1 || item.canAccessMyPrivate == 3
        val tvAccept = helper.getView<TextView>(R.id.msgAcceptRequest)
        // Both states are set each time because views are recycled.
        helper.setGone(R.id.refused_access_private, answered)
        if (answered) {
            tvAccept.background = drawable(context, com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
            tvAccept.setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
            tvAccept.text = string(if (item.canAccessMyPrivate == 3) R.string.btn_declined else R.string.btn_accepted)
        } else {
            tvAccept.background = drawable(context, R.drawable.chat3_bg_bubble_right)
            tvAccept.setTextColor(Color.WHITE)
            tvAccept.text = string(R.string.chat3_accept)
        }
    }
}
