/*
 * Binds the "my themes" entrance cell: the base bind shows the picture and check mark, with the
 * fixed title over it.
 */
package com.ralrofen.message.adapter.theme

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.message.R
import com.ralrofen.message.activity.TYPE_CUSTOM

/** The "my themes" entrance, showing one of my uploaded backgrounds. */
class ChatThemeCustomEntranceAdapter(backgroundAttachId: String) : ChatThemeItemProvider(backgroundAttachId) {
    /**
     * Same type as ChatThemeCustomAdapter; a provider multi-adapter keeps one provider per type.
     */
    override val itemViewType: Int = TYPE_CUSTOM

    override fun convert(helper: BaseViewHolder, item: ChatBackgroundListEntity) =
        bind(helper, item, context.getString(R.string.my_themes_title))
}
