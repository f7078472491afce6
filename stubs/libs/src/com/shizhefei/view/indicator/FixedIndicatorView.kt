package com.shizhefei.view.indicator

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.shizhefei.view.indicator.slidebar.ScrollBar

/** Stand-in: tabs share the width equally; taps select, the pager's scroll moves the selection. */
open class FixedIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), Indicator {

    private var adapter: Indicator.IndicatorAdapter? = null
    private var selectListener: Indicator.OnItemSelectedListener? = null
    private var transitionListener: Indicator.OnTransitionListener? = null
    private var itemClickListener: Indicator.OnIndicatorItemClickListener? = null
    private var scrollBar: ScrollBar? = null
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
            v.setOnClickListener { if (itemClickListener?.onItemClick(v, i) != true) setCurrentItem(i, true) }
        }
        if (current >= a.getCount()) current = 0
        mark()
    }

    private fun mark() {
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == current
            // selectPercent is only ever 1 or 0 here, whereas the library also passes fractions
            // while the pager is being dragged.
            transitionListener?.onTransition(getChildAt(i), i, if (i == current) 1f else 0f)
        }
    }

    override fun getIndicatorAdapter() = adapter
    override fun setOnItemSelectListener(listener: Indicator.OnItemSelectedListener?) { selectListener = listener }
    override fun setOnTransitionListener(listener: Indicator.OnTransitionListener?) { transitionListener = listener; mark() }
    override fun setOnIndicatorItemClickListener(listener: Indicator.OnIndicatorItemClickListener?) { itemClickListener = listener }

    override fun setScrollBar(scrollBar: ScrollBar?) {
        this.scrollBar = scrollBar
        setWillNotDraw(false)
        invalidate()
    }

    override var currentItem: Int
        get() = current
        set(value) = setCurrentItem(value, false)

    /**
     * anim is ignored, so the selection and the bar move at once.
     */
    override fun setCurrentItem(item: Int, anim: Boolean) {
        if (item < 0 || item >= childCount) return
        val pre = current
        current = item
        scrollBar?.onPageScrolled(item, 0f, 0)
        mark()
        invalidate()
        if (pre != item) selectListener?.onItemSelected(getChildAt(item), item, pre)
    }

    override fun getItemView(item: Int): View? = getChildAt(item)

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        scrollBar?.onPageScrolled(position, positionOffset, positionOffsetPixels)
        invalidate()
        val target = if (positionOffset > 0.5f) position + 1 else position
        if (positionOffset == 0f && target != current) setCurrentItem(target)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val bar = scrollBar ?: return
        val tab = getChildAt(current) ?: return
        val width = bar.getWidth(tab.width)
        val height = bar.getHeight(tab.height)
        val top = when (bar.getGravity()) {
            ScrollBar.Gravity.TOP, ScrollBar.Gravity.TOP_FLOAT -> 0
            ScrollBar.Gravity.CENTENT, ScrollBar.Gravity.CENTENT_BACKGROUND -> (this.height - height) / 2
            else -> this.height - height
        }
        val slide = bar.getSlideView()
        slide.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        slide.layout(0, 0, width, height)
        canvas.save()
        // The bar is placed at the selected tab only, so it jumps on selection instead of sliding
        // with the pager's offset as it does in the library.
        canvas.translate((tab.left + (tab.width - width) / 2).toFloat(), top.toFloat())
        slide.draw(canvas)
        canvas.restore()
    }
}
