/*
 * Binds the received notice of new private-album photos; the time comes from the base class and
 * the text names the partner given at construction.
 */
package com.ralrofen.message.adapter.provider.photo

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * The partner added photos to the private album I may see, with the button
 * (image_private_changes_notify_others_conversation) that ConversationAdapterHelper answers with their album.
 */
class ConversationReceivePrivatePhotoChangesProvider(private val chatUserName: String) : MessageBaseItemProvider() {

    /**
     * Kind value plus MESSAGE_TYPE_FOR_RECEIVE, so this matches received rows only.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_UPLOAD_PRIVATE_PHOTO_NOTIFY_OTHERS.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_private_photo_changes_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The text ignores the item's own content and uses only the partner name held by the
        // provider.
        helper.setText(R.id.tv_conversation, string(R.string.chat3_private_photo_changes, chatUserName))
    }
}
