/*
 * Binds a sent wink message row. It takes the text, chat room id and room name from webSocketData
 * when present, else from the entity itself. It then shows the plain text or, for a room invite,
 * the text followed by a bold themed "Hit to join!" link that opens the topic detail screen for
 * that room. Unlike the receiving provider, it has no reply layout or reply button.
 */
package com.ralrofen.message.adapter.provider.wink

import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationWinkSenderItemProvider : MessageBaseItemProvider() {
    /**
     * Uses WINK.value without the receive offset, so sent winks resolve to this provider rather
     * than the receiver one.
     */
    override val itemViewType: Int = MessageTypeIdEnum.WINK.value

    override val layoutId: Int = R.layout.item_conversation_wink_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val chatRoomId: String
        val roomName: String
        val content: String
        // Live socket data, when attached, takes priority over the entity's own message and invite
        // info.
        if (item.webSocketData == null) {
            content = item.message
            chatRoomId = item.xInfoChatRoomInviteWink().winkChatRoomId
            roomName = item.xInfoChatRoomInviteWink().roomName
        } else {
            content = item.webSocketData!!.content
            chatRoomId = item.webSocketData!!.xInfoChatRoomInviteWink().winkChatRoomId
            roomName = item.webSocketData!!.xInfoChatRoomInviteWink().roomName
        }
        val tvConversation = helper.getView<TextView>(R.id.tv_conversation)
        // Only a non-empty room name turns the row into an invite with a link; an empty name falls
        // through to plain text.
        if (roomName.isNotEmpty()) {
            tvConversation.buildSpannableString {
                addText(content, true)
                addText("Hit to join!", true) {
                    this.config(
                        color = color(context, com.ralrofen.common.R.color.text_theme),
                        isBold = true,
                        onClick = {
                            go("/message/topicDetailActivity", context, param = {
                                withString("CHAT_ROOM_GROUP_ID", chatRoomId)
                                withString("CHAT_ROOM_GROUP_TITLE", roomName)
                            })
                        }
                    )
                }
            }
        } else {
            // Setting plain text also clears any link spans left from a previous bind of this
            // view.
            tvConversation.text = content
        }
    }
}
