package com.ralrofen.discover.provider

import android.view.View

/**
 * A discover page that answers the toolbar's filter and sort icons; [v] is the tapped icon.
 */
interface IFilterProvider {
    fun showFilter(v: View)

    fun showSortBy(v: View)
}
