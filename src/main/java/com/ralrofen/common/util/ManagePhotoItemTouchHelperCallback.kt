package com.ralrofen.common.util

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for photo grids and lists: a long press drags an item the adapter allows
 * ([ItemTouchHelperAdapter.canDrag]) over others it may swap with; the adapter hears each move
 * and the end of the gesture. No swiping.
 */
class ManagePhotoItemTouchHelperCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    interface ItemTouchHelperAdapter {
        /** The dragged item passed from [fromPosition] to [toPosition]. */
        fun onItemMove(fromPosition: Int, toPosition: Int)

        fun canDrag(position: Int): Boolean

        /** The drag ended (the item was dropped). */
        fun onClearView()
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val position = viewHolder.adapterPosition
        if (position == RecyclerView.NO_POSITION || !adapter.canDrag(position)) return makeMovementFlags(0, 0)
        val dragFlags = if (recyclerView.layoutManager is GridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else if ((recyclerView.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL) {
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val to = target.adapterPosition
        if (to == RecyclerView.NO_POSITION || !adapter.canDrag(to)) return false
        adapter.onItemMove(viewHolder.adapterPosition, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter.onClearView()
    }
}
