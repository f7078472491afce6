package com.ralrofen.common.extend

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.shizhefei.view.indicator.RecyclerIndicatorView

/**
 * The app's scrolling tab row: a [RecyclerIndicatorView] whose tabs keep the badges set on them
 * (updateText, chatRoomTabUpdateRedText, updateTabMessageUnread, updateAppCenterUnread, updateNewTips,
 * updateNewTipsUseImage) when the row binds them again.
 */
open class CustomMasonRecyclerIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerIndicatorView(context, attrs) {

    init {
        itemAnimator = null
    }

    /** The tab titles' adapter in property form (in place of RecyclerView's adapter property). */
    @get:JvmName("tabAdapter")
    @set:JvmName("setTabAdapter")
    var adapter: com.shizhefei.view.indicator.Indicator.IndicatorAdapter?
        get() = getIndicatorAdapter()
        set(value) {
            if (value != null) setAdapter(value)
        }

    /** The selected tab, for callers that ask in the getter form. */
    @JvmName("selectedItem")
    fun getCurrentItem(): Int = currentItem

    override fun onItemViewBound(position: Int, itemView: View) {
        reapplyTabBadge(position)
    }
}
