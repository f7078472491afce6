/*
 * Counts rows through bindSize and switches to a single empty row when that count is zero and an
 * empty view is set. getItemViewType, getItemCount and onBindViewHolder all consult showsEmpty, so
 * subclasses only build and bind real rows.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * A list adapter over [dataList] (the caller's own list, so its changes show after a notify) with
 * [bindSize] rows; while that is 0, the view given to [setEmptyView] fills the list.
 */
abstract class BaseEmptyStateAdapter<T>(val dataList: List<T>) : RecyclerView.Adapter<BaseViewHolder>() {

    private var emptyView: View? = null

    abstract fun bindViewViewHolder(parent: ViewGroup, viewType: Int): View

    abstract fun bindHolderItem(holder: BaseViewHolder, position: Int)

    /**
     * Subclasses may override this to show more or fewer rows than dataList holds; the empty check
     * follows this count, not dataList.
     */
    open fun bindSize(): Int = dataList.size

    fun setEmptyView(view: View) {
        emptyView = view
        notifyDataSetChanged()
    }

    /**
     * Without an empty view, zero rows simply show nothing.
     */
    private fun showsEmpty() = bindSize() == 0 && emptyView != null

    override fun getItemViewType(position: Int): Int = if (showsEmpty()) EMPTY else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType == EMPTY) {
            val holder = FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            // The empty view is detached from any earlier parent first, since a view can have only
            // one parent.
            emptyView?.let { (it.parent as? ViewGroup)?.removeView(it); holder.addView(it) }
            return BaseViewHolder(holder)
        }
        return BaseViewHolder(bindViewViewHolder(parent, viewType))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // In empty mode the single row has no item behind it, so nothing is bound.
        if (!showsEmpty()) bindHolderItem(holder, position)
    }

    override fun getItemCount(): Int = if (showsEmpty()) 1 else bindSize()

    companion object {
        // The view type of the empty row.
        private const val EMPTY = -0x100
    }
}
