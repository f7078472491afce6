package com.ralrofen.common.extend

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Lays the list out top to bottom; [spanCount] > 1 makes it a grid of that many columns. */
fun RecyclerView.vertical(spanCount: Int = 1) {
    layoutManager = if (spanCount > 1) GridLayoutManager(context, spanCount)
    else LinearLayoutManager(context, RecyclerView.VERTICAL, false)
}

/** Pages this list one item at a time, as a pager does. */
fun RecyclerView.bindPagerStyle() {
    if (onFlingListener == null) androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(this)
}
