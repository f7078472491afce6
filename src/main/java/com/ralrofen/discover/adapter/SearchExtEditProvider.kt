/*
 * Binds the expand-search row shared by the two marker entries searchExtEditUserId and
 * searchExtEditLittleUserId, which both map to TYPE_EXT_EDIT. The marker decides the tip text and
 * the top margins of the tip and the follow-up text. The filter button opens the search filter
 * route.
 */
package com.ralrofen.discover.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string

class SearchExtEditProvider : BaseItemProvider<ListUserEntity>() {
    override val itemViewType: Int
        get() = SearchListAdapter.TYPE_EXT_EDIT
    override val layoutId: Int
        get() = R.layout.item_search_ext_edit

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        val tvSearchExtTip = helper.getView<TextView>(R.id.tv_ext_search_tip)
        val tvSearchExtAlso = helper.getView<TextView>(R.id.tv_ext_search_also)
        // The -14 marker gets the wider spacing (16dp above the tip, 48dp above the second text)
        // and -15 the tighter one (8dp and 32dp). Both are set on every bind because both markers
        // share one view type, so a recycled holder would otherwise keep the other marker's
        // margins. Any other id leaves text and margins as they were. The casts require both views
        // to sit in a LinearLayout.
        if (item.userId == SearchListAdapter.searchExtEditUserId) {
            tvSearchExtTip.text = string(R.string.search_empty_ext_tip)
            (tvSearchExtTip.layoutParams as LinearLayout.LayoutParams).setMargins(
                0,
                16.dp2Px(),
                0,
                0
            )
            (tvSearchExtAlso.layoutParams as LinearLayout.LayoutParams).setMargins(
                0,
                48.dp2Px(),
                0,
                0
            )
        } else if (item.userId == SearchListAdapter.searchExtEditLittleUserId) {
            tvSearchExtTip.text = string(R.string.search_little_ext_tip)
            (tvSearchExtTip.layoutParams as LinearLayout.LayoutParams).setMargins(
                0,
                8.dp2Px(),
                0,
                0
            )
            (tvSearchExtAlso.layoutParams as LinearLayout.LayoutParams).setMargins(
                0,
                32.dp2Px(),
                0,
                0
            )
        }
        helper.getView<View>(R.id.btFilter).click {
            go("/discover/srarchFilter")
        }
    }
}
