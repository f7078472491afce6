package com.ralrofen.message.adapter.theme

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.activity.TYPE_CUSTOM

/** One of my uploaded backgrounds; in my themes ([isSelect]) with its menu, and a note while it is reviewed. */
class ChatThemeCustomAdapter(backgroundAttachId: String, private val isSelect: Boolean = false) : ChatThemeItemProvider(backgroundAttachId) {
    override val itemViewType: Int = TYPE_CUSTOM

    override fun convert(helper: BaseViewHolder, item: ChatBackgroundListEntity) {
        bind(helper, item, if (item.status == "1") null else context.getString(R.string.chat_custom_theme_pending))
        helper.getView<View>(R.id.imgMore).visible(isSelect)
    }
}
