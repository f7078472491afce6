package com.ralrofen.discover.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.visible

/**
 * A user card of the search grid (avatar, name and age, place, photo count, online dot, badges).
 * With [hiddenTip] the card's "liked you" tip stays hidden.
 */
open class SearchListNormalProvider(private val hiddenTip: Boolean = false) : BaseItemProvider<ListUserEntity>() {
    override val itemViewType: Int
        get() = SearchListAdapter.TYPE_NORMAL
    override val layoutId: Int
        get() = R.layout.item_premium_list

    private val card = PremiumMemberAdapter()

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        card.convert(helper, item)
        helper.getView<android.view.View>(R.id.tvLikedMeTip).visible(!hiddenTip && item.isLikedMe)
    }
}
