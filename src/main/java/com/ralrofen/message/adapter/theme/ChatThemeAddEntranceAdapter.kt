package com.ralrofen.message.adapter.theme

import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.message.R
import com.ralrofen.message.activity.TYPE_ADD_THEME

/** The cell that uploads a photo as a new theme ([showTitle]: with its "add a photo" title). */
open class ChatThemeAddEntranceAdapter(private val showTitle: Boolean = false) : ChatThemeItemProvider("") {
    override val itemViewType: Int = TYPE_ADD_THEME

    override fun convert(helper: BaseViewHolder, item: ChatBackgroundListEntity) {
        bind(helper, item, if (showTitle) context.getString(R.string.chat_theme_add) else null)
        helper.getView<ImageView>(R.id.iv_photo).apply {
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.drawable.mom_ic_add_round)
        }
    }
}
