package com.ralrofen.message.adapter.theme

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R

/**
 * One cell of the chat theme grids (item_chat_theme). [backgroundAttachId] is the chat's current
 * background: its cell is marked.
 */
abstract class ChatThemeItemProvider(private var backgroundAttachId: String) : BaseItemProvider<ChatBackgroundListEntity>() {
    override val layoutId: Int = R.layout.item_chat_theme

    fun setBackgroundAttachId(attachId: String) {
        backgroundAttachId = attachId
    }

    /** Shows [item]'s picture (marked when it is the chat's background) and a [title] over it, if any. */
    protected fun bind(helper: BaseViewHolder, item: ChatBackgroundListEntity, title: String? = null) {
        helper.getView<ImageView>(R.id.iv_photo).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            if (item.url.isEmpty()) setImageDrawable(null) else load(item.url)
        }
        helper.getView<View>(R.id.iv_chat_theme_check).visible(item.attachId.isNotEmpty() && item.attachId == backgroundAttachId)
        helper.getView<TextView>(R.id.tv_chat_theme_title).apply {
            visible(title != null)
            text = title
        }
    }
}
