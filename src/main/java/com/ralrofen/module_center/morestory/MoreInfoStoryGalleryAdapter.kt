/*
 * Binds a list of photo path strings to a RecyclerView through a multi-type delegate with an add
 * tile and a photo tile. GalleryItemTypeDelegate assigns each position its type, and convert wires
 * the matching layout. The add tile fires the add callback, and photo tiles load a rounded
 * thumbnail and fire the item or delete callback with the bound position. Each callback stays null
 * until its setter is called, so clicks before then do nothing. maxPhotoCount caps the item count,
 * and the value NOT_ACTION turns off deletion.
 */
package com.ralrofen.module_center.morestory

import android.view.ViewGroup
import android.widget.ImageView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.module_center.R

/**
 * A maxPhotoCount of NOT_ACTION means no cap on shown items and no delete action.
 */
class MoreInfoStoryGalleryAdapter(private val maxPhotoCount: Int, private val isGrid: Boolean = false) :
    BaseDelegateMultiAdapter<String, BaseViewHolder>() {
    private var onItemClick: ((Int) -> Unit)? = null
    private var onAddItemClick: (() -> Unit)? = null

    private var onDeleteClick: ((String, Int) -> Unit)? = null

    companion object {
        const val TYPE_ADD = 0
        const val TYPE_PHOTO = 1
        const val NOT_ACTION = -1
        const val PhotoPlaceHolder = "photo_placeHolder"
    }

    init {
        setMultiTypeDelegate(GalleryItemTypeDelegate())
        getMultiTypeDelegate()?.addItemType(TYPE_ADD, R.layout.item_idea_album_add)
            ?.addItemType(TYPE_PHOTO, R.layout.item_idea_photo)
    }

    fun setItemClick(onItemClick: ((Int) -> Unit)) {
        this.onItemClick = onItemClick
    }

    fun setAddItemClick(onAddItemClick: () -> Unit) {
        this.onAddItemClick = onAddItemClick
    }

    fun setDeleteClick(onDeleteClick: ((String, Int) -> Unit)) {
        this.onDeleteClick = onDeleteClick
    }

    override fun getDefItemCount(): Int {
        // NOT_ACTION keeps the base count with no cap.
        if (maxPhotoCount == NOT_ACTION) {
            return super.getDefItemCount()
        }

        // With maxPhotoCount 9 and 12 paths, only the first 9 are shown; with 4 paths, all 4 are.
        return data.size.coerceAtMost(maxPhotoCount)
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        // In grid mode the cell fills the span width; otherwise each cell is a fixed 100dp square.
        holder.itemView.layoutParams = if (isGrid) {
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        } else {
            ViewGroup.LayoutParams(dp2Px(100), dp2Px(100))
        }
        if (holder.itemViewType == TYPE_ADD) {
            holder.itemView.click {
                onAddItemClick?.invoke()
            }
        } else {
            val thumb = holder.getView<ImageView>(R.id.thumb)
            val delete = holder.getView<ImageView>(R.id.ivDelete)
            thumb.load(item, radius = dp2Px(4))
            if (maxPhotoCount == NOT_ACTION) {
                delete.gone()
            } else {
                delete.click {
                    // The position is read at click time, so it reflects moves made since binding.
                    onDeleteClick?.invoke(item, holder.bindingAdapterPosition)
                }
            }
            holder.itemView.click {
                onItemClick?.invoke(holder.bindingAdapterPosition)
            }
        }
    }

}
