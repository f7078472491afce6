/*
 * Adapts user entries with three item providers. For gold viewers, an entry whose userId is "-2"
 * gets type 3 and the others get type 1. Non-gold viewers get type 5 for every row. A lazily
 * inflated, centred header shows headerTipStr and opens the upgrade flow when tapped, and
 * switchGold(true) removes it.
 */
package com.ralrofen.discover.adapter

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.discover.R
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper

class PremiumListAdapter(private var isGold: Boolean, private var headerTipStr: String) : BaseProviderMultiAdapter<ListUserEntity>() {

    init {
        addItemProvider(SearchListNormalOldProvider(true))
        addItemProvider(DiscoverListBlurProvider())
        addItemProvider(SearchLessDataProvider(true))
    }

    fun switchGold(gold: Boolean) {
        this.isGold = gold
        if (gold) {
            // Accessing headerView inflates it first if it was never built.
            removeHeaderView(headerView)
        }
    }

    override fun getItemType(
        data: List<ListUserEntity>,
        position: Int,
    ): Int {
        return if (isGold) {
            // The "-2" check runs only in gold mode. In non-gold mode such an entry still gets
            // type 5.
            if (data[position].userId == "-2") 3 else 1
        } else {
            5
        }
    }

    private val headerView: View by lazy {
        (UIHelper.inflate(BaseApplication.gContext, R.layout.item_certified_header) as TextView).apply {
            text = headerTipStr
            gravity = Gravity.CENTER
            click {
                goToUpgrade()
            }
            typeface = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.mm_hind_bold)
        }
    }

    private fun goToUpgrade() {
        // A fixed source key is passed to goUpgrade, whatever row or state led to the tap.
        goUpgrade("PAYMENT_BANNER_INDEX_MORE_FEATURE")
    }
}
