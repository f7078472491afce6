/*
 * Draws an outgoing chat-room invite bubble in a conversation list. convert first lets the base
 * provider bind the shared fields. It then reads the invite data and delivery status from the
 * item's socket copy when one exists, and from the stored message otherwise. From the status it
 * sets the status text, its color and the failure icon. Last, it writes the invite sentence, whose
 * tappable part opens the topic detail screen for that room.
 */
package com.ralrofen.message.adapter.provider.invite

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationSendChatRoomInviteItemProvider(private val chatUserName: String) :
    MessageBaseItemProvider() {
    /**
     * The plain invite type with no receive offset added, so this provider binds the sent side of
     * invite messages.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_CHAT_ROOM_INVITE.value
    override val layoutId: Int = R.layout.item_conversation_chat_room_invite_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)

        val statusView = helper.getView<TextView>(R.id.tvSendStatus)
        val imgSendFailed = helper.getView<ImageView>(R.id.img_send_failed)
        val tvConversation = helper.getView<TextView>(R.id.tv_conversation)

        // With no socket copy, only the stored read flag is checked: READ shows read and every
        // other value shows delivered, always in the sub-theme color with the failure icon hidden.
        val info = if (item.webSocketData == null) {
            val data = item.xInfoChatRoomInviteInfo()
            val messageStatus = item.messageStatus
            if (messageStatus == MessageStatusEnum.READ.value) {
                statusView.text = string(R.string.label_read)
            } else {
                statusView.text = string(R.string.label_delivered)
            }
            imgSendFailed.visible(false)
            statusView.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            data
        } else {
            val data = item.webSocketData!!.xInfoChatRoomInviteInfo()
            // Only SEND_FAILED changes the color and shows the failure icon; every other branch
            // uses the sub-theme color and hides it.
            if (item.webSocketData!!.messageStatus == MessageStatusEnum.SENDING.value) {
                statusView.text = string(R.string.label_sending)
                imgSendFailed.visible(false)
                statusView.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            } else if (item.webSocketData!!.messageStatus == MessageStatusEnum.SEND_SUCCESS.value) {
                statusView.text = string(R.string.label_delivered)
                imgSendFailed.visible(false)
                statusView.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            } else if (item.webSocketData!!.messageStatus == MessageStatusEnum.SEND_FAILED.value) {
                statusView.text = string(R.string.label_not_delivered)
                statusView.setTextColor(context.color(com.ralrofen.common.R.color.message_not_delivered_color))
                imgSendFailed.visible(true)
            } else if (item.webSocketData!!.messageStatus == MessageStatusEnum.READ.value) {
                statusView.text = string(R.string.label_read)
                imgSendFailed.visible(false)
                statusView.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            } else {
                // A status outside the four known values is shown as its raw number, so a status
                // of 7 displays "7".
                statusView.text = item.webSocketData!!.messageStatus.toString()
                imgSendFailed.visible(false)
                statusView.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            }
            data
        }

        // The first sentence embeds the trimmed room name; only the second piece gets a click
        // config that routes to the topic detail screen.
        tvConversation.buildSpannableString {
            addText("Come and join me in the topic chatroom \"${info.name.trim()}\".", true)
            addText("Hit to join!", true) {
                config(context.color(com.ralrofen.common.R.color.text_theme), true, true) {
                    go("/message/topicDetailActivity", context) {
                        // The id is passed as is, while the title is trimmed to match the name
                        // shown in the sentence.
                        withString("CHAT_ROOM_GROUP_ID", info.id)
                        withString("CHAT_ROOM_GROUP_TITLE", info.name.trim())
                    }
                }
            }
        }
    }

}
