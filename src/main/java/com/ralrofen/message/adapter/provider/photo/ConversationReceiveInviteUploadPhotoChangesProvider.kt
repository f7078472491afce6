/*
 * Binds the received row saying the partner posted photos after my invitation; the base class sets
 * the time, then this fills in the notice with the partner's name.
 */
package com.ralrofen.message.adapter.provider.photo

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * The partner, whom I invited to post photos, posted some, with the button
 * (image_invite_upload_photo_conversation) that ConversationAdapterHelper answers with their profile.
 */
class ConversationReceiveInviteUploadPhotoChangesProvider(private val chatUserName: String) : MessageBaseItemProvider() {

    /**
     * The kind's value plus the MESSAGE_TYPE_FOR_RECEIVE offset; the adapter must return this same
     * sum for a received row of this kind.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_INVITE_UPLOAD_PHOTO_CHANGES.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_invite_upload_photo_changes_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // chatUserName is fixed when the provider is built, so every row it binds shows the same
        // name.
        helper.setText(R.id.tv_conversation, string(R.string.chat3_invite_upload_photo_changes, chatUserName))
    }
}
