package com.ralrofen.message.adapter.provider

import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.extend.drawable
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageReactionTypeIdEnum

/**
 * A row of a one-to-one chat (or of its report history): shows the message's time under the row,
 * and gives the rows the reaction icons and the size a picture is shown at.
 */
abstract class MessageBaseItemProvider : BaseItemProvider<ChatMessageViewEntity>() {

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        val time = item.webSocketData?.time ?: if (item.time > 0) item.time else item.created
        helper.getViewOrNull<TextView>(R.id.tvChatTime)?.text =
            if (time > 0) DateUtils.getRelativeTimeSpanString(time * 1000L) else ""
    }

    /** The icon of a reaction ([MessageReactionTypeIdEnum] value); null for an unknown one. */
    fun getReactionDrawable(type: Int): Drawable? = when (type) {
        MessageReactionTypeIdEnum.LOVE.value -> context.drawable(com.ralrofen.common.R.drawable.emoji_love_3)
        MessageReactionTypeIdEnum.KISS.value -> context.drawable(com.ralrofen.common.R.drawable.emoji_kiss_3)
        MessageReactionTypeIdEnum.AGREE.value -> context.drawable(R.drawable.emoji_agree_3)
        MessageReactionTypeIdEnum.NICE.value -> context.drawable(com.ralrofen.common.R.drawable.emoji_nice_3)
        else -> null
    }

    /**
     * The size a picture of [width] x [height] is shown at: its longer side fits 60% of the screen
     * width, the ratio kept; a square of that side when the size is not known.
     */
    fun pairWidthAndHeight(width: Int, height: Int): Pair<Int, Int> {
        val maxPix = (ScreenUtil.screenWidth * 0.6).toInt()
        if (width <= 0 || height <= 0) return maxPix to maxPix
        return if (width >= height) maxPix to height * maxPix / width else width * maxPix / height to maxPix
    }
}
