/*
 * Binds chat-room rows of the report picker: the base class first sets name, time and pick state,
 * then this shows the text, the unsent note or the picture, and the avatar.
 */
package com.ralrofen.message.adapter.provider.chatroom.text

import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

/** A chat-room message to pick for a report: the sender, and the text or the picture. */
class ReportChatroomTextItemProvider : ChatRoomBaseItemProvider() {
    /**
     * The type ReportChatRoomProviderMultiAdapter gives text, picture, reply and unsent messages,
     * and any row whose flag is below MESSAGE_TYPE_FOR_RECEIVE.
     */
    override val itemViewType: Int = MessageTypeIdEnum.TEXT.value

    override val layoutId: Int = R.layout.item_report_chat_room_unknow_receive

    override fun convert(helper: BaseViewHolder, item: ViewModelWithFlag) {
        super.convert(helper, item)
        val entity = item.item
        // A recalled picture is not shown as one; it falls to the text view with the unsent note.
        val picture = entity.msgTypeId == MessageTypeIdEnum.IMAGE.value && !entity.isRecalled
        helper.setText(R.id.tv_conversation, if (entity.isRecalled) string(R.string.tip_chat_room_message_unsent) else entity.content)
        // Both views are set on each bind because rows are recycled.
        helper.setGone(R.id.tv_conversation, picture)
        helper.getView<ImageView>(R.id.image_conversation).apply {
            visible(picture)
            if (picture) load(entity.url, "option_corner", radius = 8)
        }
        // Anonymous avatar first; the sender's avatar only when there is no anonymous name;
        // otherwise null with default_avatar as the fallback.
        helper.getView<ImageView>(R.id.imgAvatar).load(
            entity.anonymousAvatar.ifEmpty { null } ?: entity.sender.profile.avatar.takeIf { entity.anonymousName.isEmpty() },
            "option_circle",
            defaultRes = com.ralrofen.common.R.drawable.default_avatar
        )
    }
}
