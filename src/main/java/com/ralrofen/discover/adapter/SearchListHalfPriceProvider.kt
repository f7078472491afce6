/*
 * Reuses the upgrade row of SearchListUpgradeProvider under the payment-plan view type, changing
 * only the title and the button's click action; the body text, button label and layout come from
 * the parent.
 */
package com.ralrofen.discover.adapter

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.string

/** The upgrade row while the half-price promotion runs. */
class SearchListHalfPriceProvider(lifecycleOwner: LifecycleOwner) : SearchListUpgradeProvider(lifecycleOwner) {
    override val itemViewType: Int
        get() = SearchListAdapter.TYPE_PAYMENT_PLAN

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        // The parent sets every text first, so the title set after it replaces the parent's title.
        super.convert(helper, item)
        helper.setText(R.id.tvUpgradeTitle, string(R.string.disc2_half_price_title))
    }

    override fun upgradeClick(): (View) -> Unit = HalfPriceUpgradeClick
}
