/*
 * Adapter for a list of photo strings in which the PhotoPlaceHolder entry renders as an add cell
 * and every other entry renders as a photo thumbnail with a delete icon. The multi-type delegate
 * set up in init picks the layout for each entry, and convert binds each cell. Clicks go to
 * callbacks registered through the three setters, and a callback that was never set makes that
 * click do nothing. maxPhotoCount caps how many entries are shown, and NOT_ACTION turns off both
 * the cap and deletion.
 */
package com.ralrofen.module_center.idea

import android.view.ViewGroup
import android.widget.ImageView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.module_center.R

/**
 * ================================================
 * 描述:Valuable Idea 图片Adapter
 * ================================================
 */

class VIPhotosAdapter(private val maxPhotoCount: Int, private val isGrid: Boolean = false) :
    BaseDelegateMultiAdapter<String, BaseViewHolder>() {

    init {
        // The placeholder entry shows the "add" cell, every other entry is a photo
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<String>() {
            override fun getItemType(data: List<String>, position: Int): Int {
                // The match is by string equality, so a real photo string equal to
                // PhotoPlaceHolder would also render as the add cell.
                return if (data[position] == PhotoPlaceHolder) TYPE_ADD else TYPE_PHOTO
            }
        })

        getMultiTypeDelegate()?.addItemType(
            TYPE_ADD,
            R.layout.item_idea_album_add
        )?.addItemType(
            TYPE_PHOTO,
            R.layout.item_idea_photo
        )
    }

    companion object {

        const val TYPE_ADD = 0
        const val TYPE_PHOTO = 1

        /**
         * Sentinel for maxPhotoCount meaning every entry is shown with no cap.
         */
        const val NOT_ACTION = -1

        const val PhotoPlaceHolder = "photo_placeHolder"
    }

    private var onItemClick: ((position: Int) -> Unit)? = null
    private var onAddItemClick: (() -> Unit)? = null
    private var onDeleteClick: ((item: String, position: Int) -> Unit)? = null

    fun setItemClick(onItemClick: (position: Int) -> Unit) {
        this.onItemClick = onItemClick
    }

    fun setAddItemClick(onAddItemClick: () -> Unit) {
        this.onAddItemClick = onAddItemClick
    }

    fun setDeleteClick(onDeleteClick: (item: String, position: Int) -> Unit) {
        this.onDeleteClick = onDeleteClick
    }

    override fun getDefItemCount(): Int {
        // NOT_ACTION means no cap. Otherwise extra entries are hidden: maxPhotoCount 3 with 4
        // entries shows only the first 3.
        return if (maxPhotoCount == NOT_ACTION) super.getDefItemCount() else data.size.coerceAtMost(
            maxPhotoCount
        )
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        // Grid cells take the full width with content height; otherwise each cell is a fixed 100
        // dp by 100 dp square.
        holder.itemView.layoutParams = if (isGrid) {
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            ViewGroup.LayoutParams(100.dp2Px(), 100.dp2Px())
        }
        if (holder.itemViewType == TYPE_ADD) {
            // The add cell passes neither data nor position, only the fact that it was tapped.
            holder.itemView.click {
                onAddItemClick?.invoke()
            }
        } else {
            val ivPhoto = holder.getView<ImageView>(R.id.thumb)
            val ivDelete = holder.getView<ImageView>(R.id.ivDelete)
            ivPhoto.load(item, radius = 4.dp2Px())
            // With no cap (NOT_ACTION) photos cannot be deleted here, so the delete icon is hidden.
            if((maxPhotoCount == NOT_ACTION)){
                ivDelete.gone()
            }else{
                ivDelete.click {
                    // bindingAdapterPosition is read when the click happens rather than captured
                    // at bind time, so the reported position stays current after items are
                    // inserted or removed.
                    onDeleteClick?.invoke(item,holder.bindingAdapterPosition)
                }
            }
            holder.itemView.click {
                // The whole photo cell reports its current position, while the delete icon above
                // also passes the item string.
                onItemClick?.invoke(holder.bindingAdapterPosition)
            }
        }
    }
}
