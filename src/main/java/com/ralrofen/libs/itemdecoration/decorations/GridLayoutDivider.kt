package com.ralrofen.libs.itemdecoration.decorations

import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Transparent spacing for a grid list.
 *
 * [dividerThickness] separates rows and [sideDividerThickness] separates columns (pixels). The
 * outer edges get spacing only where asked: left/right edges take the side thickness, top and
 * bottom edges the divider thickness. Column widths stay equal whatever the edges.
 */
class GridLayoutDivider private constructor(
    private val dividerThickness: Int,
    private val sideDividerThickness: Int,
    private val drawLREdges: Boolean,
    private val drawTopEdge: Boolean,
    private val drawBottomEdge: Boolean
) : RecyclerView.ItemDecoration() {

    /** Spacing of [thickness] pixels between rows and between columns, no outer edges. */
    @JvmOverloads
    constructor(thickness: Int = DEFAULT_THICKNESS) : this(thickness, thickness, false, false, false)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val itemCount = state.itemCount

        var spanCount = 1
        var spanIndex = 0
        var spanSize = 1
        var rowIndex = position
        var lastRowIndex = itemCount - 1
        when (val lm = parent.layoutManager) {
            is GridLayoutManager -> {
                spanCount = lm.spanCount
                val lookup = lm.spanSizeLookup
                spanIndex = lookup.getSpanIndex(position, spanCount)
                spanSize = lookup.getSpanSize(position)
                rowIndex = lookup.getSpanGroupIndex(position, spanCount)
                lastRowIndex = lookup.getSpanGroupIndex(itemCount - 1, spanCount)
            }
            is StaggeredGridLayoutManager -> {
                spanCount = lm.spanCount
                val params = view.layoutParams as StaggeredGridLayoutManager.LayoutParams
                spanIndex = params.spanIndex
                spanSize = if (params.isFullSpan) spanCount else 1
                rowIndex = if (position < spanCount) 0 else 1
                lastRowIndex = if (position >= itemCount - spanCount) rowIndex else rowIndex + 1
            }
        }

        val s = sideDividerThickness
        val lastColumn = spanIndex + spanSize - 1
        if (drawLREdges) {
            outRect.left = s - spanIndex * s / spanCount
            outRect.right = (lastColumn + 1) * s / spanCount
        } else {
            outRect.left = spanIndex * s / spanCount
            outRect.right = s - (lastColumn + 1) * s / spanCount
        }

        outRect.top = if (rowIndex == 0 && drawTopEdge) dividerThickness else 0
        outRect.bottom = if (rowIndex == lastRowIndex) {
            if (drawBottomEdge) dividerThickness else 0
        } else {
            dividerThickness
        }
    }

    class Builder {
        private var dividerThickness = DEFAULT_THICKNESS
        private var sideDividerThickness = DEFAULT_THICKNESS
        private var drawLREdges = false
        private var drawTopEdge = false
        private var drawBottomEdge = false

        /** Spacing between rows, in pixels. */
        fun setDividerThickness(thickness: Int) = apply { dividerThickness = thickness }

        /** Spacing between columns, in pixels. */
        fun setSideDividerThickness(thickness: Int) = apply { sideDividerThickness = thickness }

        /** Spacing between columns, in pixels. */
        fun setHorizontalSpan(span: Int) = setSideDividerThickness(span)

        /** Spacing between rows, in pixels. */
        fun setVerticalSpan(span: Int) = setDividerThickness(span)

        /** Whether the last row also gets spacing below it. */
        fun setShowLastLine(show: Boolean) = drawBottomEdgeDivider(show)

        fun drawLREdgesDivider(draw: Boolean) = apply { drawLREdges = draw }

        fun drawTopEdgeDivider(draw: Boolean) = apply { drawTopEdge = draw }

        fun drawBottomEdgeDivider(draw: Boolean) = apply { drawBottomEdge = draw }

        fun build() = GridLayoutDivider(dividerThickness, sideDividerThickness, drawLREdges, drawTopEdge, drawBottomEdge)
    }

    private companion object {
        val DEFAULT_THICKNESS = (Resources.getSystem().displayMetrics.density * 10).toInt()
    }
}
