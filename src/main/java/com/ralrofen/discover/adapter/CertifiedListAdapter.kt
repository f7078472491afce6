/*
 * Adapts user entries whose rows all get one of two item types chosen by a single gold flag, and
 * builds a lazy text header from headerTipStr. In the header, the first ® mark is shown
 * superscripted and smaller. Header taps go to a callback that addHeaderClick stores later, so a
 * tap does nothing until one is set. switchGold(true) removes the header.
 */
package com.ralrofen.discover.adapter

import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.discover.R
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper

class CertifiedListAdapter(
    private var isGold: Boolean,
    needShowTips: Boolean = false,
    headerTipStr: String,
    tipsShowLeftAlign: Boolean = false,
) : BaseProviderMultiAdapter<ListUserEntity>() {

    init {
        addItemProvider(SearchListNormalOldProvider(true))
        addItemProvider(DiscoverListBlurProvider())
    }

    fun switchGold(gold: Boolean) {
        this.isGold = gold
        if (gold) {
            // Reading headerView here inflates it if it has not been built yet, even though it is
            // only being removed.
            removeHeaderView(headerView)
        }
    }

    override fun getItemType(
        data: List<ListUserEntity>,
        position: Int,
    ): Int {
        // Every row gets the same type, 1 when gold and 5 otherwise, and data and position are
        // ignored.
        return if (isGold) 1 else 5
    }

    private val headerView: View by lazy {
        (UIHelper.inflate(
            BaseApplication.gContext, R.layout.item_certified_header
        ) as TextView).apply {
            // Only the first ® is styled. For "Brand® members", indexOf returns 5, so both spans
            // cover the range 5 to 6, which is just the mark.
            if (headerTipStr.contains("${"®"}")) {
                val mark = "${"®"}"
                val str = SpannableString(headerTipStr)
                val index = headerTipStr.indexOf(mark)
                str.setSpan(SuperscriptSpan(), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                str.setSpan(RelativeSizeSpan(0.6f), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = str
            } else {
                text = headerTipStr
            }
            if (tipsShowLeftAlign) {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            // The callback is looked up at tap time, so a listener set after inflation still takes
            // effect.
            click {
                headerClick?.invoke()
            }
            typeface = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.hind_medium)
        }
    }

    private var headerClick: (() -> Unit)? = null
    fun addHeaderClick(clickListener: () -> Unit) {
        this.headerClick = clickListener
    }
}
