package com.shizhefei.view.indicator

import android.view.View
import android.view.ViewGroup

/** Stand-in for the shizhefei indicator library: a row of tab views following a pager. */
interface Indicator {
    fun setAdapter(adapter: IndicatorAdapter)
    fun getIndicatorAdapter(): IndicatorAdapter?
    fun setOnItemSelectListener(listener: OnItemSelectedListener?)
    fun setOnTransitionListener(listener: OnTransitionListener?)
    fun setCurrentItem(item: Int)
    fun setCurrentItem(item: Int, anim: Boolean)
    fun getCurrentItem(): Int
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
}
