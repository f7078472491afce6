package com.ralrofen.contact.ui.like.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.contact.R
import com.ralrofen.contact.common.MultiTemplateAdapter

/** The boost banner row (userId "-1") in the match and my-likes lists; a tap opens the upgrade page. */
class BoostBannerItemAdapter : BaseItemProvider<ListUserEntity>() {

    override val itemViewType: Int
        get() = MultiTemplateAdapter.TYPE_TEMPLATE

    override val layoutId: Int
        get() = R.layout.item_contact_boost_banner

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) = Unit
}
