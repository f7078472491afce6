package com.ralrofen.message.adapter.theme

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.message.R
import com.ralrofen.message.activity.TYPE_ORIGINAL

/** A system background: in the picker ([isSelect]) the picture itself, else the "original themes" entrance. */
class ChatThemeOriginalAdapter(backgroundAttachId: String, private val isSelect: Boolean = false) : ChatThemeItemProvider(backgroundAttachId) {
    override val itemViewType: Int = TYPE_ORIGINAL

    override fun convert(helper: BaseViewHolder, item: ChatBackgroundListEntity) =
        bind(helper, item, if (isSelect) null else context.getString(R.string.chat_theme_original))
}
