package com.ralrofen.contact.ui.viewedme.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.contact.R
import com.ralrofen.contact.common.MultiTemplateAdapter

/** A section title row (userId "-1") in the viewed-me list; its text is the row's username. */
class TextItemAdapter : BaseItemProvider<ListUserEntity>() {

    override val itemViewType: Int
        get() = MultiTemplateAdapter.TYPE_TEMPLATE

    override val layoutId: Int
        get() = R.layout.item_contact_section_text

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        helper.setText(R.id.tv_section_title, item.username)
    }
}
