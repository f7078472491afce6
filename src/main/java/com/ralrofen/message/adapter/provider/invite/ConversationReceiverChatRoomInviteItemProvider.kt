/*
 * Binds a received chat room invite message. The invite's name and id come from the entity, or
 * from its webSocketData when that is present. The text view gets a spannable string: a plain
 * invitation sentence with the quoted name, then a "Hit to join!" part coloured with text_theme. A
 * tap on that part routes to the topic detail screen, passing the room's id and name.
 */
package com.ralrofen.message.adapter.provider.invite

import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationReceiverChatRoomInviteItemProvider(private val chatUserName: String) : MessageBaseItemProvider() {
    override val layoutId: Int = R.layout.item_conversation_chat_room_invite_receive
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_CHAT_ROOM_INVITE.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvConversation = helper.getView<TextView>(R.id.tv_conversation)
        // xInfoChatRoomInviteInfo is called on whichever source is present, so the invite data
        // follows the same rule as other fields: webSocketData wins when it is not null.
        val info =
            if (item.webSocketData == null) {
                item.xInfoChatRoomInviteInfo()
            } else {
                item.webSocketData!!.xInfoChatRoomInviteInfo()
            }
        tvConversation.buildSpannableString {
            addText(
                "Come and join me in the topic chatroom \"${info.name.trim()}\". ",
                true
            )
            addText("Hit to join!", true) {
                config(
                    context.color(com.ralrofen.common.R.color.text_theme),
                    true,
                    true
                ) {
                    // The route gets the id and the trimmed name, so the screen's title matches
                    // the name shown in quotes.
                    go("/message/topicDetailActivity", context) {
                        withString("CHAT_ROOM_GROUP_ID", info.id)
                        withString("CHAT_ROOM_GROUP_TITLE", info.name.trim())
                    }
                }
            }
        }
    }
}
