package com.ralrofen.common.extend

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter

/** Item clicks that ignore a second tap within 500 ms (no double sends). */
fun BaseQuickAdapter<*, *>.setOnItemClickListenerEx(listener: (BaseQuickAdapter<*, *>, View, Int) -> Unit) {
    var last = 0L
    setOnItemClickListener { adapter, view, position ->
        val now = System.currentTimeMillis()
        if (now - last >= 500) {
            last = now
            listener(adapter, view, position)
        }
    }
}
