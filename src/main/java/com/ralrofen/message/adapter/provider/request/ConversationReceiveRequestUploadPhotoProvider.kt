package com.ralrofen.message.adapter.provider.request

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * The partner's invitation to post photos, with its public (uploadPublicPhoto) and private
 * (uploadPrivatePhoto) upload buttons; ConversationAdapterHelper opens Manage photos for them.
 */
class ConversationReceiveRequestUploadPhotoProvider(private val chatUserName: String) : MessageBaseItemProvider() {

    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_REQUEST_UPLOAD_PHOTO.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_request_upload_photo_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        helper.setText(R.id.tv_conversation, string(R.string.receive_request_upload_photo, chatUserName))
    }
}
