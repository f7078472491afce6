package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** A list that sits inside another scrolling view (it keeps its own nested scrolling). */
class NestedRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    init {
        isNestedScrollingEnabled = true
    }

    /** How many off-screen item views are kept ready. */
    @set:JvmName("keepItemViewCacheSize")
    var itemViewCacheSize: Int = 2
        set(value) {
            field = value
            setItemViewCacheSize(value)
        }
}
