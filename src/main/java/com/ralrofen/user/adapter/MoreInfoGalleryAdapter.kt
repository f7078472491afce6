/*
 * Backs a photo or video gallery row whose entries are image sources. One special placeholder
 * string is drawn as an "add" cell and every other string as a thumbnail. The type delegate picks
 * the layout for each entry, getDefItemCount caps how many entries are bound, and convert wires
 * taps to the three optional callbacks set through the setters. maxPhotoCount also acts as a mode
 * switch: NOT_ACTION means read-only, with no cap and no delete button.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

class MoreInfoGalleryAdapter(
    private val maxPhotoCount: Int,
    private val isGrid: Boolean = false,
    var isVideo: Boolean = false,
) : BaseDelegateMultiAdapter<String, BaseViewHolder>() {

    init {
        // The placeholder entry is shown as the "add" cell, every other entry as a photo
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<String>() {
            override fun getItemType(data: List<String>, position: Int): Int {
                // Matching is by string equality, so a real source equal to PhotoPlaceHolder would
                // also be drawn as the add cell.
                return if (data[position] == PhotoPlaceHolder) TYPE_ADD else TYPE_PHOTO
            }
        })
        getMultiTypeDelegate()?.addItemType(TYPE_ADD, R.layout.item_photo_album_add)?.addItemType(TYPE_PHOTO, R.layout.item_grid_photo)
    }

    companion object {
        const val TYPE_ADD = 0        // 添加
        const val TYPE_PHOTO = 1     // 照片
        const val NOT_ACTION = -1     // 不能操作了

        const val PhotoPlaceHolder = "photo_placeHolder"
    }

    private var onItemClick: ((Int) -> Unit)? = null
    private var onAddItemClick: (() -> Unit)? = null
    private var onDeleteClick: ((String, Int) -> Unit)? = null

    fun setItemClick(onItemClick: ((Int) -> Unit)) {
        this.onItemClick = onItemClick
    }

    fun setAddItemClick(onAddItemClick: (() -> Unit)) {
        this.onAddItemClick = onAddItemClick
    }

    fun setDeleteClick(onDeleteClick: ((String, Int) -> Unit)) {
        this.onDeleteClick = onDeleteClick
    }

    override fun getDefItemCount(): Int {
        if (maxPhotoCount == NOT_ACTION) {
            return super.getDefItemCount()
        }
        // Entries past the cap are never bound; for example, 10 entries with maxPhotoCount 9 show
        // 9 cells, and the last entry is not displayed.
        return data.size.coerceAtMost(maxPhotoCount)
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        // Layout params are replaced on every bind: grid mode fills the column width, and
        // otherwise each cell is a fixed 100dp square.
        holder.itemView.layoutParams = if (isGrid) {
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            ViewGroup.LayoutParams(100.dp2Px(), 100.dp2Px())
        }
        when (holder.itemViewType) {
            TYPE_ADD -> {
                holder.itemView.click {
                    onAddItemClick?.invoke()
                }
            }

            else -> {
                val ivThumb = holder.getView<ImageView>(R.id.thumb)
                val ivDelete = holder.getView<ImageView>(R.id.ivDelete)
                val viewBg = holder.getView<View>(R.id.view_video_bg)
                val ivPlay = holder.getView<ImageView>(R.id.ivPlayVideo)
                // isVideo is read at bind time, so changing it only affects cells bound
                // afterwards.
                viewBg.visible(isVideo)
                ivPlay.visible(isVideo)
                ivThumb.load(item, radius = 4.dp2Px())
                // 删除
                if (maxPhotoCount == NOT_ACTION) {
                    ivDelete.gone()
                } else {
                    ivDelete.click {
                        // The position is read when the tap happens, so it follows later inserts
                        // and removals; it can be RecyclerView.NO_POSITION if the holder is no
                        // longer bound.
                        onDeleteClick?.invoke(item, holder.bindingAdapterPosition)
                    }
                }
                // 点击
                holder.itemView.click {
                    onItemClick?.invoke(holder.bindingAdapterPosition)
                }
            }
        }
    }

}
