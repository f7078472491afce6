package com.ralrofen.message.adapter.provider.request

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * The partner's answer that I may see their private album, with its button (checkOutSharePrivatePhoto)
 * that ConversationAdapterHelper answers with the partner's album.
 */
class ConversationReceiveAcceptPrivateAlbumProvider(private val chatUserName: String) : MessageBaseItemProvider() {

    override val itemViewType: Int =
        MessageTypeIdEnum.ACCEPT_PRIVATE_ALBUM_REQUEST.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_accept_private_album_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        helper.setText(R.id.tv_conversation, string(R.string.user_share_private, chatUserName))
    }
}
