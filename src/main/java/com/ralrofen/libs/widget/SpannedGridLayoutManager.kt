/*
 * Lays out RecyclerView items on a grid of equal-width columns, where each item covers a rectangle
 * of cells given by a GridSpanLookup. computeCells first packs every item into cells. fill then
 * turns those cells into pixels and attaches only the items that overlap the visible window. One
 * scrollOffset in pixels is shared by fill, scrolling, scroll-bar reporting and scrollToPosition,
 * and is clamped to the content height whenever it changes.
 */
package com.ralrofen.libs.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical grid whose items may cover several columns and rows, e.g. a large first photo of
 * 2x2 cells followed by 1x1 photos. Cells are square unless [itemHeightRatio] (height / width)
 * says otherwise. Each item takes the first free place, scanning rows top-down and columns from
 * the start.
 */
class SpannedGridLayoutManager(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val spanLookup: GridSpanLookup,
    private val columnCount: Int,
    private val itemHeightRatio: Float
) : RecyclerView.LayoutManager() {

    /** How many columns and rows one item covers. */
    class SpanInfo(val columnSpan: Int, val rowSpan: Int)

    /**
     * A fun interface, so callers can pass the lookup as a lambda.
     */
    fun interface GridSpanLookup {
        fun getSpanInfo(position: Int): SpanInfo
    }

    /** Place of every item, in cells. */
    private val cellRects = mutableListOf<Rect>()
    /**
     * Number of cell rows any item reaches, set by computeCells.
     */
    private var rowCount = 0
    /**
     * Pixels scrolled from the top of the content, from 0 to maxScroll().
     */
    private var scrollOffset = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    /**
     * Auto-measure is off, so onMeasure below sizes the RecyclerView itself.
     */
    override fun isAutoMeasureEnabled(): Boolean = false

    private fun computeCells(itemCount: Int) {
        cellRects.clear()
        val occupied = mutableListOf<BooleanArray>()
        // Rows not yet in occupied are all free; a span that would run past the last column never
        // fits.
        fun isFree(row: Int, col: Int, colSpan: Int, rowSpan: Int): Boolean {
            if (col + colSpan > columnCount) return false
            for (r in row until row + rowSpan) {
                if (r >= occupied.size) continue
                for (c in col until col + colSpan) if (occupied[r][c]) return false
            }
            return true
        }
        // Example with 3 columns: a 2x2 first item takes Rect(0,0,2,2), the next 1x1 items go to
        // column 2 of rows 0 and 1, the following one to row 2 column 0, and rowCount becomes 3.
        for (position in 0 until itemCount) {
            val info = spanLookup.getSpanInfo(position)
            // Spans are clamped so an oversized item still fits one row and a zero or negative
            // span counts as one.
            val colSpan = info.columnSpan.coerceIn(1, columnCount)
            val rowSpan = info.rowSpan.coerceAtLeast(1)
            var row = 0
            var placed = false
            while (!placed) {
                for (col in 0..columnCount - colSpan) {
                    if (isFree(row, col, colSpan, rowSpan)) {
                        while (occupied.size < row + rowSpan) occupied.add(BooleanArray(columnCount))
                        for (r in row until row + rowSpan) for (c in col until col + colSpan) occupied[r][c] = true
                        cellRects.add(Rect(col, row, col + colSpan, row + rowSpan))
                        placed = true
                        break
                    }
                }
                row++
            }
        }
        rowCount = occupied.size
    }

    private fun cellWidth(totalWidth: Int): Int =
        ((totalWidth - paddingLeft - paddingRight) / columnCount).coerceAtLeast(0)

    /**
     * With 1080 px of width, no padding, 3 columns and ratio 1.0, cells are 360x360 and 3 rows
     * give a content height of 1080.
     */
    private fun cellHeight(totalWidth: Int): Int = (cellWidth(totalWidth) * itemHeightRatio).toInt()

    private fun contentHeight(totalWidth: Int): Int = rowCount * cellHeight(totalWidth) + paddingTop + paddingBottom

    override fun onMeasure(recycler: RecyclerView.Recycler, state: RecyclerView.State, widthSpec: Int, heightSpec: Int) {
        val width = View.MeasureSpec.getSize(widthSpec)
        // Cells are computed here too, since measuring happens before onLayoutChildren and the
        // height depends on rowCount.
        computeCells(state.itemCount)
        val height = when (View.MeasureSpec.getMode(heightSpec)) {
            View.MeasureSpec.EXACTLY -> View.MeasureSpec.getSize(heightSpec)
            View.MeasureSpec.AT_MOST -> minOf(contentHeight(width), View.MeasureSpec.getSize(heightSpec))
            else -> contentHeight(width)
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            cellRects.clear()
            rowCount = 0
            scrollOffset = 0
            return
        }
        computeCells(state.itemCount)
        // Clamped because the items or the view height may have shrunk since the last scroll.
        scrollOffset = scrollOffset.coerceIn(0, maxScroll())
        fill(recycler)
    }

    private fun maxScroll(): Int = (contentHeight(width) - height).coerceAtLeast(0)

    private fun fill(recycler: RecyclerView.Recycler) {
        // Every pass detaches all children and re-adds only the visible ones; scrapped views that
        // are not reused are recycled at the end.
        detachAndScrapAttachedViews(recycler)
        val cw = cellWidth(width)
        val ch = cellHeight(width)
        val top = scrollOffset
        val bottom = scrollOffset + height
        for ((position, cell) in cellRects.withIndex()) {
            val itemTop = paddingTop + cell.top * ch
            val itemBottom = paddingTop + cell.bottom * ch
            // Item and window are compared in content coordinates; the item is shifted by
            // scrollOffset only when it is laid out.
            if (itemBottom < top || itemTop > bottom) continue
            val view = recycler.getViewForPosition(position)
            addView(view)
            val itemWidth = cell.width() * cw
            val itemHeight = cell.height() * ch
            val insets = Rect()
            calculateItemDecorationsForChild(view, insets)
            val lp = view.layoutParams as RecyclerView.LayoutParams
            val widthSpec = View.MeasureSpec.makeMeasureSpec(
                (itemWidth - insets.left - insets.right - lp.leftMargin - lp.rightMargin).coerceAtLeast(0), View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(
                (itemHeight - insets.top - insets.bottom - lp.topMargin - lp.bottomMargin).coerceAtLeast(0), View.MeasureSpec.EXACTLY)
            view.measure(widthSpec, heightSpec)
            val left = paddingLeft + cell.left * cw
            val viewTop = itemTop - scrollOffset
            layoutDecoratedWithMargins(view, left, viewTop, left + itemWidth, viewTop + itemHeight)
        }
        // Copied first because recycleView takes the holder out of the scrap list being iterated.
        val scrap = recycler.scrapList.toList()
        for (holder in scrap) {
            recycler.recycleView(holder.itemView)
        }
    }

    override fun canScrollVertically(): Boolean = true

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (childCount == 0) return 0
        // Returning only the distance actually consumed tells RecyclerView when an edge has been
        // reached.
        val target = (scrollOffset + dy).coerceIn(0, maxScroll())
        val consumed = target - scrollOffset
        if (consumed == 0) return 0
        scrollOffset = target
        fill(recycler)
        return consumed
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int = scrollOffset

    override fun computeVerticalScrollRange(state: RecyclerView.State): Int = contentHeight(width)

    override fun computeVerticalScrollExtent(state: RecyclerView.State): Int = height

    override fun scrollToPosition(position: Int) {
        val cell = cellRects.getOrNull(position) ?: return
        // Puts the item's top row at the top of the view, clamped so the view does not scroll past
        // the end; requestLayout makes onLayoutChildren run fill again.
        scrollOffset = (cell.top * cellHeight(width)).coerceIn(0, maxScroll())
        requestLayout()
    }
}
