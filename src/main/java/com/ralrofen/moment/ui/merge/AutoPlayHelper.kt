package com.ralrofen.moment.ui.merge

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Watches a feed list and, each time scrolling stops, hands [onPlay] the adapter position of the
 * first row shown in full (nothing when no row is fully shown), so that row's video can start.
 */
class AutoPlayHelper(recyclerView: RecyclerView, private val onPlay: (Int) -> Unit) {
    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val index = manager.findFirstCompletelyVisibleItemPosition()
                if (index != RecyclerView.NO_POSITION) onPlay(index)
            }
        })
    }
}
