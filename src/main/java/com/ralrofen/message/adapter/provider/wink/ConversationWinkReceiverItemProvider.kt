/*
 * Binds a received wink message row in the chat list. The text, chat room id and room name come
 * from webSocketData when it is present, otherwise from the entity itself and its
 * xInfoChatRoomInviteWink result. These values decide whether the normal or the reply layout is
 * shown. They also decide whether the text ends in a bold, themed "Hit to join!" link that routes
 * to the topic detail screen with that room's id and name.
 */
package com.ralrofen.message.adapter.provider.wink

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * userIsHidden is a var, so changing it affects rows bound afterwards; when it is true the reply
 * button is hidden.
 */
class ConversationWinkReceiverItemProvider(
    var userIsHidden: Boolean
) : MessageBaseItemProvider() {
    /**
     * Adding the receive offset to the wink type keeps this view type apart from the sender
     * provider, which uses WINK.value alone.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.WINK.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_conversation_wink_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        // The base binding runs first; everything below only adjusts the wink-specific views.
        super.convert(helper, item)
        val layoutWinkNormal = helper.getView<View>(R.id.layout_wink_normal)
        val layoutWinkReply = helper.getView<View>(R.id.layout_wink_reply)
        val tvConversation = helper.getView<TextView>(R.id.tv_conversation)
        val chatRoomId: String
        val roomName: String
        val content: String

        if (item.webSocketData == null) {
            content = item.message
            chatRoomId = item.xInfoChatRoomInviteWink().winkChatRoomId
            roomName = item.xInfoChatRoomInviteWink().roomName
            // The reply layout shows only when canWink equals 1 and the wink has no room name; a
            // wink with canWink 1 and a non-empty room name still shows the normal layout.
            visWinkLayout(layoutWinkNormal, layoutWinkReply, item.canWink == 1 && roomName.isEmpty())
            helper.setText(R.id.tv_conversation, item.message)
            helper.setText(R.id.tv_conversation_reply, item.message)
        } else {
            // The non-null assertions rely on the null check above, since webSocketData is read
            // again on each line.
            content = item.webSocketData!!.content
            chatRoomId = item.webSocketData!!.xInfoChatRoomInviteWink().winkChatRoomId
            roomName = item.webSocketData!!.xInfoChatRoomInviteWink().roomName
            visWinkLayout(layoutWinkNormal, layoutWinkReply, item.webSocketData!!.canWink ==1 && roomName.isEmpty())
            helper.setText(R.id.tv_conversation, item.webSocketData!!.content)
            helper.setText(R.id.tv_conversation_reply, item.webSocketData!!.content)
        }
        helper.getView<View>(R.id.btn_conversation_reply).visible(!userIsHidden)
        // A non-empty room name marks the wink as a room invite, so the content is followed by a
        // tappable link passing the room id and title as extras.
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
            // Assigning plain text here replaces the text set earlier in this bind and drops any
            // spans left on a recycled view.
            tvConversation.text = content
        }
    }

    // Shows the reply layout instead of the normal one when vis is true
    private fun visWinkLayout(normalLayout: View, replyLayout: View, vis: Boolean) {
        if (vis) {
            normalLayout.gone()
            replyLayout.visible()
        } else {
            normalLayout.visible()
            replyLayout.gone()
        }
    }
}
