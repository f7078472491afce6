package com.ralrofen.message.adapter.provider.request

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * The partner's request to see my private album, with its accept (msgAcceptRequest) and decline
 * (refused_access_private) buttons; ConversationAdapterHelper answers them.
 */
class ConversationReceivePrivateAlbumRequestProvider(private val chatUserName: String) : MessageBaseItemProvider() {

    override val itemViewType: Int =
        MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_private_album_request_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        helper.setText(R.id.tv_conversation, string(R.string.chat3_private_album_request, chatUserName))
    }
}
