/*
 * Binds sent and received message rows from one class; received picks the view type, side and
 * bubble. Each field is read from webSocketData first, then from the stored entity, so rows from
 * either source bind the same way. One of text, picture or sticker is shown, then reactions, time
 * and, for my messages, the sending state.
 */
package com.ralrofen.message.adapter.provider.text

import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.AssetStreamLoader
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ConversationProviderMultiAdapter
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * A chat message row: my messages on the right with their sending state, the partner's on the
 * left. A picture message shows the picture (the local file while it is still being sent), a
 * sticker its picture: an animated sticker its art, a custom sticker or GIF the picture at its url;
 * the reactions on it under the bubble (up to three icons).
 * [selectable]: a report list, where a tap picks the row (its check box shows it).
 */
class ConversationTextItemProvider(private val received: Boolean, private val selectable: Boolean = false) : MessageBaseItemProvider() {

    /**
     * Sent rows use TEXT.value and received rows add MESSAGE_TYPE_FOR_RECEIVE, so both instances
     * can sit in one adapter, as in ReportHistoryProviderMultiAdapter.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.TEXT.value + if (received) MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value else 0

    override val layoutId: Int = R.layout.item_chat3_message

    /**
     * super.convert is not called; the time is set further down by the same rule.
     */
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        val row = item.webSocketData
        helper.getView<LinearLayout>(R.id.llChatMessageRow).gravity = if (received) Gravity.START else Gravity.END
        helper.getView<LinearLayout>(R.id.llChatBubble)
            .setBackgroundResource(if (received) R.drawable.chat3_bg_bubble_left else R.drawable.chat3_bg_bubble_right)
        // Set on each bind; hidden outside report lists.
        helper.getView<View>(R.id.cb_check).apply { visible(selectable); isSelected = item.hasSelected }

        val tvContent = helper.getView<TextView>(R.id.tv_conversation)
        val ivImage = helper.getView<ImageView>(R.id.image_conversation)
        val ivSticker = helper.getView<ImageView>(R.id.sticker_conversation)
        // The kind comes from typeOf, not itemViewType, because this one view type also binds
        // pictures and stickers.
        val type = ConversationProviderMultiAdapter.typeOf(item)
        // Empty values fall through: frame content "" and frame message "hi" gives "hi".
        val content = (row?.content ?: "").ifEmpty { row?.message ?: "" }.ifEmpty { item.content }
        // The uploaded url comes before the local path, so a picture being sent shows the local
        // file until its url is known.
        val picture = (row?.url ?: "").ifEmpty { item.url }.ifEmpty { row?.localPhotoPath ?: "" }
        // Only an animated sticker looks up art; an empty result means none was found.
        val art = if (type == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value) ChatStickerHelper.getJson(content) else ""
        // An animated sticker without art is not a sticker here and falls back to its text.
        val sticker = art.isNotEmpty() || (type == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value && picture.isNotEmpty())
        ivImage.visible(type == MessageTypeIdEnum.IMAGE.value && picture.isNotEmpty())
        ivSticker.visible(sticker)
        // Text shows only when neither picture nor sticker does, so a picture with no url or path
        // shows its text.
        tvContent.visible(ivImage.visibility != View.VISIBLE && !sticker)
        tvContent.text = content
        if (ivImage.visibility == View.VISIBLE) ivImage.load(picture, "option_corner", radius = 8)
        // Animated art plays as APNG from assets; a custom sticker loads from its url.
        if (art.isNotEmpty()) ivSticker.setImageDrawable(APNGDrawable(AssetStreamLoader(context, art))) else if (sticker) ivSticker.load(picture)

        val reactions = row?.reactionInfo ?: item.reactionInfo
        // Slot i shows while i < size: two reactions show two slots and extra reactions are
        // dropped; an unknown type leaves a visible slot with no icon.
        listOf(R.id.img_reaction_first, R.id.img_reaction_two, R.id.img_reaction_three).forEachIndexed { i, id ->
            helper.getView<ImageView>(id).apply { visible(i < reactions.size); setImageDrawable(reactions.getOrNull(i)?.let { getReactionDrawable(it.type) }) }
        }

        // Seconds, multiplied by 1000 for milliseconds; 0 leaves the time empty.
        val time = row?.time ?: if (item.time > 0) item.time else item.created
        helper.setText(R.id.tvChatTime, if (time > 0) DateUtils.getRelativeTimeSpanString(time * 1000L) else "")

        val status = row?.status ?: item.status
        val tvStatus = helper.getView<TextView>(R.id.tvChatStatus)
        // Only my messages with a nonzero status show a state line.
        tvStatus.visible(!received && status != 0)
        // Failed and system error share one label; any other nonzero value reads as sent.
        tvStatus.text = when (status) {
            MessageStatusEnum.SENDING.value -> string(R.string.chat3_status_sending)
            MessageStatusEnum.SEND_FAILED.value, MessageStatusEnum.SYSTEM_ERROR.value -> string(R.string.chat3_status_failed)
            MessageStatusEnum.READ.value -> string(R.string.chat3_status_read)
            MessageStatusEnum.SENSITIVE_CONTENT.value -> string(R.string.chat3_status_sensitive)
            else -> string(R.string.chat3_status_sent)
        }
    }
}
