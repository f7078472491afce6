/*
 * Binds one chat-room row per ViewModelWithFlag. The flag decides the side and the bubble; the
 * wrapped entity supplies the sender, body, quote and time. How the sender is shown depends on the
 * anonymous switch fixed at construction. A tap on the avatar and a long press on the bubble both
 * hand the entity back to the caller.
 */
package com.ralrofen.message.adapter

import android.text.format.DateUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

/**
 * The rows of a chat room: sender (picture and name, or the anonymous name), the text or picture,
 * the message answered, and the time. Messages of others sit on the left, the user's own on the
 * right.
 */
class ChatRoomMessageAdapter(
    private val anonymous: Boolean,
    private val onSenderClick: (ChatMessageViewEntity) -> Unit,
    private val onMessageLongClick: (android.view.View, ChatMessageViewEntity) -> Unit,
) : BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder>(R.layout.item_chat_room_message) {

    override fun convert(holder: BaseViewHolder, item: ViewModelWithFlag) {
        val entity = item.item
        val profile = entity.sender.profile
        // Flags at or above MESSAGE_TYPE_FOR_RECEIVE mark another member's message; lower flags
        // mark the user's own.
        val received = item.flag >= MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

        holder.getView<LinearLayout>(R.id.llMessageRow).gravity =
            if (received) Gravity.START else Gravity.END

        // Outside anonymous rooms, the real avatar is withheld when the sender hides from the
        // user, has blocked them ("1") or lets them see no photos (0); the default picture is
        // passed instead.
        val hidden = UserHelper.userIsHideForMe(profile) || profile.blockedMe == "1" || profile.iCanSeePhoto == 0
        val avatar = holder.getView<ImageView>(R.id.imgAvatar)
        // In anonymous rooms, an empty anonymous avatar becomes null, so the default picture is
        // used.
        avatar.load(
            if (anonymous) entity.anonymousAvatar.ifEmpty { null } else if (hidden) null else profile.avatar,
            "option_circle",
            defaultRes = com.ralrofen.common.R.drawable.default_avatar
        )
        avatar.setOnClickListener { onSenderClick(entity) }

        holder.setText(
            R.id.tvName,
            if (anonymous) entity.anonymousName.ifEmpty { string(R.string.label_anonymous) } else profile.username
        )

        val tvContent = holder.getView<TextView>(R.id.tvContent)
        val ivImage = holder.getView<ImageView>(R.id.ivImage)
        // A recalled message shows the unsent notice whatever its type. Images hide the text, and
        // every other type shows its content as text. Each branch sets both views because rows are
        // reused.
        when {
            entity.isRecalled -> {
                tvContent.text = string(R.string.tip_chat_room_message_unsent)
                tvContent.visible()
                ivImage.visible(false)
            }
            entity.msgTypeId == MessageTypeIdEnum.IMAGE.value -> {
                tvContent.visible(false)
                ivImage.visible()
                ivImage.load(entity.url, "option_corner", radius = 8)
            }
            else -> {
                tvContent.text = entity.content
                tvContent.visible()
                ivImage.visible(false)
            }
        }

        // A quote shows when any reply field is filled, and never for a recalled message. A reply
        // holding only an image quotes the reply-image label. A name with the text "hi" gives
        // "name: hi", and with no name the quote alone is shown.
        val hasReply = !entity.isRecalled &&
            (entity.replyMessageId.isNotEmpty() || entity.replyContent.isNotEmpty() || entity.replyImageUrl.isNotEmpty())
        holder.getView<LinearLayout>(R.id.llReplyQuote).visible(hasReply)
        if (hasReply) {
            val quoted = entity.replyContent.ifEmpty { string(R.string.label_reply_image) }
            holder.setText(
                R.id.tvReplyQuote,
                if (entity.replyToName.isEmpty()) quoted else "${entity.replyToName}: $quoted"
            )
        }

        // created is taken as seconds and converted to milliseconds, so 90 becomes 90000 ms. A
        // value of 0 or less leaves the time empty.
        holder.setText(
            R.id.tvTime,
            if (entity.created > 0) DateUtils.getRelativeTimeSpanString(entity.created * 1000L) else ""
        )

        val bubble = holder.getView<LinearLayout>(R.id.llBubble)
        bubble.setBackgroundResource(if (received) R.drawable.room2_bg_bubble_left else R.drawable.room2_bg_bubble_right)
        // Returning true consumes the long press.
        bubble.setOnLongClickListener {
            onMessageLongClick(it, entity)
            true
        }
    }
}
