/*
 * Shows each string as a photo unless it equals PLACEHOLDER, which becomes the add cell. The
 * caller decides where the placeholder sits in data; this adapter only hides it once max is
 * reached. Taps go to the callbacks given through the three setters, and any of them may be left
 * unset.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

/**
 * The photos of a first-date idea (paths or addresses) with a trailing add cell (the entry
 * "photo_placeHolder"), shown while fewer than [max] photos are picked; with [isEdit] each photo
 * can be removed.
 */
class FirstDaeIdeaGalleryAdapter(private val max: Int, private val isEdit: Boolean = false) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_verify_gallery) {

    private var addItemClick: (() -> Unit)? = null
    private var itemClick: ((Int) -> Unit)? = null
    private var deleteClick: ((String, Int) -> Unit)? = null

    fun setAddItemClick(click: () -> Unit) {
        addItemClick = click
    }

    fun setItemClick(click: (position: Int) -> Unit) {
        itemClick = click
    }

    fun setDeleteClick(click: (path: String, position: Int) -> Unit) {
        deleteClick = click
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        val isAdd = item == PLACEHOLDER
        // Photos are always visible. The add cell hides at the limit: with max 3 and three photos
        // it is gone. Placeholder entries are not counted.
        holder.itemView.visible(!isAdd || data.count { it != PLACEHOLDER } < max)
        holder.getView<ImageView>(R.id.iv_verify_gallery_add).visible(isAdd)
        holder.getView<ImageView>(R.id.iv_verify_gallery_delete).apply {
            visible(!isAdd && isEdit)
            // The position is read at tap time, so it matches the data after earlier removals.
            click { deleteClick?.invoke(item, holder.bindingAdapterPosition) }
        }
        holder.getView<ImageView>(R.id.iv_verify_gallery_photo).apply {
            // Clears any image left over from a recycled photo row.
            if (isAdd) setImageDrawable(null) else load(item)
        }
        holder.itemView.click { if (isAdd) addItemClick?.invoke() else itemClick?.invoke(holder.bindingAdapterPosition) }
    }

    companion object {
        const val PLACEHOLDER = "photo_placeHolder"
    }
}
