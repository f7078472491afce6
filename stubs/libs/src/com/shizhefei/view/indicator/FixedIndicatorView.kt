package com.shizhefei.view.indicator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/** Stand-in: tabs share the width equally; taps select, the pager's scroll moves the selection. */
open class FixedIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), Indicator {

    private var adapter: Indicator.IndicatorAdapter? = null
    private var selectListener: Indicator.OnItemSelectedListener? = null
    private var transitionListener: Indicator.OnTransitionListener? = null
    private var current = 0

    init {
        orientation = HORIZONTAL
    }

    override fun setAdapter(adapter: Indicator.IndicatorAdapter) {
        this.adapter = adapter
        adapter.observe { build() }
        build()
    }

    private fun build() {
        val a = adapter ?: return
        val old = (0 until childCount).map { getChildAt(it) }
        removeAllViews()
        for (i in 0 until a.getCount()) {
            val v = a.getView(i, old.getOrNull(i), this)
            addView(v, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            v.setOnClickListener { setCurrentItem(i, true) }
        }
        if (current >= a.getCount()) current = 0
        mark()
    }

    private fun mark() {
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == current
            transitionListener?.onTransition(getChildAt(i), i, if (i == current) 1f else 0f)
        }
    }

    override fun getIndicatorAdapter() = adapter
    override fun setOnItemSelectListener(listener: Indicator.OnItemSelectedListener?) { selectListener = listener }
    override fun setOnTransitionListener(listener: Indicator.OnTransitionListener?) { transitionListener = listener; mark() }
    override fun setCurrentItem(item: Int) = setCurrentItem(item, false)

    override fun setCurrentItem(item: Int, anim: Boolean) {
        if (item < 0 || item >= childCount) return
        val pre = current
        current = item
        mark()
        if (pre != item) selectListener?.onItemSelected(getChildAt(item), item, pre)
    }

    override fun getCurrentItem() = current
    override fun getItemView(item: Int): View? = getChildAt(item)

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val target = if (positionOffset > 0.5f) position + 1 else position
        if (positionOffset == 0f && target != current) setCurrentItem(target)
    }
}
