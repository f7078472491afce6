package com.ralrofen.common.extend

import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/** Gives this list the app's usual pull-to-refresh header and load-more footer. */
fun SmartRefreshLayout.bindBaseHeaderAndFooter() {
    setRefreshHeader(BaseListRefreshHeader(context))
    setRefreshFooter(BaseListRefreshFooter(context))
}

/** Makes [list] move one page (one item) at a time. */
fun bindPagerStyle(list: androidx.recyclerview.widget.RecyclerView) {
    if (list.onFlingListener == null) androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(list)
}
