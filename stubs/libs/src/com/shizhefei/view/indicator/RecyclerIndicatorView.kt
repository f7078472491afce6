package com.shizhefei.view.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.shizhefei.view.indicator.slidebar.ScrollBar

/**
 * Stand-in: tabs in a horizontal RecyclerView that scrolls the selected tab into view. Each tab is
 * wrapped in a LinearLayout (the parent the adapter's getView receives). A tap asks the item click
 * listener first, then selects the tab and tells the select listener (also for the selected tab);
 * setting [currentItem] from code only moves the selection.
 */
open class RecyclerIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs), Indicator {

    private var indicatorAdapter: Indicator.IndicatorAdapter? = null
    private var selectListener: Indicator.OnItemSelectedListener? = null
    private var transitionListener: Indicator.OnTransitionListener? = null
    private var itemClickListener: Indicator.OnIndicatorItemClickListener? = null
    private var scrollBar: ScrollBar? = null
    private var current = 0

    /** The tab view last bound for each position. */
    private val boundViews = HashMap<Int, View>()

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        overScrollMode = OVER_SCROLL_NEVER
    }

    override var currentItem: Int
        get() = current
        set(value) = setCurrentItem(value, false)

    override fun setAdapter(adapter: Indicator.IndicatorAdapter) {
        indicatorAdapter = adapter
        boundViews.clear()
        val proxy = ProxyAdapter(adapter)
        adapter.observe {
            boundViews.clear()
            if (current >= adapter.getCount()) current = 0
            proxy.notifyDataSetChanged()
        }
        super.setAdapter(proxy)
    }

    override fun getIndicatorAdapter() = indicatorAdapter
    override fun setOnItemSelectListener(listener: Indicator.OnItemSelectedListener?) { selectListener = listener }
    override fun setOnIndicatorItemClickListener(listener: Indicator.OnIndicatorItemClickListener?) { itemClickListener = listener }

    override fun setOnTransitionListener(listener: Indicator.OnTransitionListener?) {
        transitionListener = listener
        mark()
    }

    override fun setScrollBar(scrollBar: ScrollBar?) {
        this.scrollBar = scrollBar
        invalidate()
    }

    override fun setCurrentItem(item: Int, anim: Boolean) {
        val count = indicatorAdapter?.getCount() ?: 0
        if (item < 0 || item >= count) return
        current = item
        scrollBar?.onPageScrolled(item, 0f, 0)
        mark()
        if (anim) smoothScrollToPosition(item) else scrollToPosition(item)
        invalidate()
    }

    override fun getItemView(item: Int): View? = boundViews[item]

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        scrollBar?.onPageScrolled(position, positionOffset, positionOffsetPixels)
        invalidate()
    }

    /** Called after tab [position] is bound into [itemView]; subclasses add their decorations here. */
    protected open fun onItemViewBound(position: Int, itemView: View) {}

    private fun mark() {
        for ((position, view) in boundViews) mark(position, view)
    }

    private fun mark(position: Int, view: View) {
        view.isSelected = position == current
        // selectPercent is only ever 1 or 0 here, whereas the library also passes fractions while
        // the pager is being dragged.
        transitionListener?.onTransition(view, position, if (position == current) 1f else 0f)
    }

    private fun onTabClick(position: Int) {
        val view = boundViews[position] ?: return
        if (itemClickListener?.onItemClick(view, position) == true) return
        val pre = current
        setCurrentItem(position, true)
        selectListener?.onItemSelected(view, position, pre)
    }

    override fun dispatchDraw(canvas: Canvas) {
        val bar = scrollBar
        val tab = boundViews[current]
        val under = bar != null && bar.getGravity() == ScrollBar.Gravity.CENTENT_BACKGROUND
        if (under) drawBar(canvas, bar!!, tab)
        super.dispatchDraw(canvas)
        if (bar != null && !under) drawBar(canvas, bar, tab)
    }

    private fun drawBar(canvas: Canvas, bar: ScrollBar, tab: View?) {
        // The bar is placed at the selected tab's bound view only. Nothing is drawn while that tab
        // is unbound or scrolled out, and the bar does not slide with the pager's offset as it
        // does in the library.
        if (tab == null || tab.parent == null || (tab.parent as View).parent !== this) return
        val rect = Rect()
        tab.getDrawingRect(rect)
        offsetDescendantRectToMyCoords(tab, rect)
        val width = bar.getWidth(rect.width())
        val height = bar.getHeight(rect.height())
        val left = rect.centerX() - width / 2
        val top = when (bar.getGravity()) {
            ScrollBar.Gravity.TOP, ScrollBar.Gravity.TOP_FLOAT -> 0
            ScrollBar.Gravity.CENTENT, ScrollBar.Gravity.CENTENT_BACKGROUND -> (this.height - height) / 2
            else -> this.height - height
        }
        val slide = bar.getSlideView()
        slide.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        slide.layout(0, 0, width, height)
        canvas.save()
        canvas.translate(left.toFloat(), top.toFloat())
        slide.draw(canvas)
        canvas.restore()
    }

    private inner class ProxyAdapter(private val adapter: Indicator.IndicatorAdapter) : Adapter<ViewHolder>() {

        override fun getItemCount() = adapter.getCount()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val wrapper = LinearLayout(parent.context).apply {
                layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            return object : ViewHolder(wrapper) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val wrapper = holder.itemView as LinearLayout
            val old = if (wrapper.childCount > 0) wrapper.getChildAt(0) else null
            val view = adapter.getView(position, old, wrapper)
            if (view !== old) {
                wrapper.removeAllViews()
                (view.parent as? ViewGroup)?.removeView(view)
                val lp = view.layoutParams
                wrapper.addView(view, lp as? LinearLayout.LayoutParams
                    ?: LinearLayout.LayoutParams(lp?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            boundViews.entries.removeAll { it.value === view }
            boundViews[position] = view
            wrapper.setOnClickListener { onTabClick(holder.bindingAdapterPosition.takeIf { it != NO_POSITION } ?: position) }
            mark(position, view)
            onItemViewBound(position, view)
        }
    }
}
