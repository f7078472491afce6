/*
 * Binds the no-data row of the search list, whose only behavior is its filter button. Where that
 * button leads depends on isPremiumPage, fixed at construction. The premium page starts
 * PremiumMemberFilterActivity directly, and every other page uses the search filter route.
 */
package com.ralrofen.discover.adapter

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.R
import com.ralrofen.discover.activity.PremiumMemberFilterActivity
import com.ralrofen.libs.extend.click

class SearchLessDataProvider(
    private val isPremiumPage: Boolean = false
) : BaseItemProvider<ListUserEntity>() {
    override val itemViewType: Int
        get() = SearchListAdapter.TYPE_LESS_DATA
    override val layoutId: Int
        get() = R.layout.item_search_less_data

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        helper.getView<View>(R.id.btFilter).click {
            // SearchListAdapter builds this provider with the default false, so in that list the
            // click always goes to the route.
            if (isPremiumPage) {
                context.startActivity(Intent(context, PremiumMemberFilterActivity::class.java))
            } else {
                go("/discover/srarchFilter")
            }
        }
    }
}
