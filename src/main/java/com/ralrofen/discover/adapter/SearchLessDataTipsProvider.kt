/*
 * Supplies a data-free row for SearchListAdapter's less-tips type: the layout holds all of its
 * content, so binding sets nothing.
 */
package com.ralrofen.discover.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.discover.R

/** The "no more users match" line under a short search result. */
class SearchLessDataTipsProvider : BaseItemProvider<ListUserEntity>() {
    override val itemViewType: Int
        get() = SearchListAdapter.TYPE_LESS_TIPS
    override val layoutId: Int
        get() = R.layout.item_search_less_data_tips

    /**
     * The item's fields are ignored, so any placeholder entity can stand for this row.
     */
    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {}
}
