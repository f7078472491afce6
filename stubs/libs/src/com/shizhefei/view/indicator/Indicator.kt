package com.shizhefei.view.indicator

import android.view.View
import android.view.ViewGroup
import com.shizhefei.view.indicator.slidebar.ScrollBar

/** Stand-in for the shizhefei indicator library: a row of tab views following a pager. */
interface Indicator {
    fun setAdapter(adapter: IndicatorAdapter)
    fun getIndicatorAdapter(): IndicatorAdapter?
    fun setOnItemSelectListener(listener: OnItemSelectedListener?)
    fun setOnTransitionListener(listener: OnTransitionListener?)

    /** Hears taps on a tab before it is selected; a listener returning true keeps the selection. */
    fun setOnIndicatorItemClickListener(listener: OnIndicatorItemClickListener?)

    /** The bar drawn under (or over) the selected tab; null draws none. */
    fun setScrollBar(scrollBar: ScrollBar?)

    /** The selected tab (the library's getCurrentItem/setCurrentItem pair). */
    var currentItem: Int
    fun setCurrentItem(item: Int, anim: Boolean = false)
    fun getItemView(item: Int): View?
    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)

    abstract class IndicatorAdapter {
        private val observers = mutableListOf<() -> Unit>()
        abstract fun getCount(): Int
        abstract fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
        fun notifyDataSetChanged() = observers.forEach { it() }
        internal fun observe(observer: () -> Unit) { observers += observer }
    }

    fun interface OnItemSelectedListener {
        fun onItemSelected(selectItemView: View?, select: Int, preSelect: Int)
    }

    /** selectPercent: 1 = fully selected, 0 = not selected. */
    fun interface OnTransitionListener {
        fun onTransition(view: View?, position: Int, selectPercent: Float)
    }

    /** Returns true when the tap is handled and the tab must not be selected. */
    fun interface OnIndicatorItemClickListener {
        fun onItemClick(clickItemView: View, position: Int): Boolean
    }
}
