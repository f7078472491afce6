/*
 * Leaves both view creation and binding to subclasses. The item count always reflects dataList's
 * current size, so changes to that list need a notify call before they show.
 */
package com.ralrofen.common.activity.photo.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** A plain list adapter over [dataList]: subclasses make each row's view and bind it. */
abstract class SmCardBaseEmptyStateAdapter<T>(val dataList: MutableList<T>) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Called from onCreateViewHolder; the returned view is wrapped in a BaseViewHolder.
     */
    abstract fun bindViewViewHolder(parent: ViewGroup, viewType: Int): View

    /**
     * position indexes into dataList.
     */
    abstract fun bindHolderItem(holder: BaseViewHolder, position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BaseViewHolder(bindViewViewHolder(parent, viewType))

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) = bindHolderItem(holder, position)

    override fun getItemCount() = dataList.size
}
