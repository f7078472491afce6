/*
 * Shows a list of photos as album cells, with one optional add cell at the end, and supports
 * reordering them by drag. While a drag is in progress, a touch helper callback calls onItemMove
 * many times. Each call animates the move and records the first source position and the latest
 * target. When the drag ends, onClearView reports the net move once through onItemMoved and then
 * resets the recorded positions. Clicks pass the holder's adapter position to onItemClick, and the
 * add cell's position is passed the same way.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.constraintlayout.widget.Group

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int__2
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R

class ManagePhotoAdapter(
    dataList: List<PhotoEntity>,
    private val onItemClick: (position: Int) -> Unit,
    private val onItemMoved: ((fromPosition: Int, toPosition: Int) -> Unit)? = null
) : BaseEmptyStateAdapter<PhotoEntity>(dataList),
    ManagePhotoItemTouchHelperCallback.ItemTouchHelperAdapter {

    // upper limit of photos shown in the list
    private val maxCount by lazy { int__2(com.ralrofen.common.R.integer.private_album_num) }

    /**
     * Both stay at -1 while no drag has been recorded; onItemMove sets them and onClearView resets
     * them.
     */
    private var moveFomPosition = -1
    private var moveToPosition = -1

    var showAddField = true // 决定是否显示add.

    override fun bindViewViewHolder(parent: ViewGroup, viewType: Int): View =
        UIHelper.inflate(parent.context, R.layout.item_manage_photos_album)

    override fun bindHolderItem(holder: BaseViewHolder, position: Int) {
        bindNormalItem(holder, position)
    }

    private fun bindNormalItem(holder: BaseViewHolder, position: Int) {
        val itemBottom = holder.getView<FrameLayout>(R.id.ll_mask_bottom)
        val ivPhoto = holder.getView<ImageView>(R.id.iv_photo)
        val itemAdd = holder.getView<FrameLayout>(R.id.fl_add)
        val primaryTag = holder.getView<Group>(R.id.gp_primary)

        holder.itemView.click { onItemClick(holder.bindingAdapterPosition) }

        // The add cell sits at the index equal to the photo count, which exists only when bindSize
        // adds it.
        if (holder.bindingAdapterPosition == dataList.count()) {
            itemAdd.visible()
            ivPhoto.invisible()
            primaryTag.gone()
            itemBottom.gone()
        } else {
            itemAdd.gone()
            ivPhoto.visible()
            dataList[position].apply {
                // load img
                ivPhoto.load(
                    url,
                    cropInfo = cropInfo,
                    useCache = useCache
                )
                // avatar set
                primaryTag.visible(avatar)
                // bottom mask is shown while status is 0
                itemBottom.visible(status == 0)
            }
        }
    }

    /**
     * The extra add cell appears while the album has room (maxCount) and showAddField is true.
     */
    override fun bindSize(): Int = dataList.size.run {
        // For example, 3 photos with a larger maxCount give 4 cells, while a full album gives no
        // add cell.
        if (this < maxCount && showAddField) {
            this + 1
        } else this
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Moves onto the add cell are ignored, and so is any drag when the list has fewer than two
        // photos; dataList itself is not reordered here.
        if (dataList.count() <= 1 || toPosition >= dataList.size) return
        notifyItemMoved(fromPosition, toPosition)
        // Only the first origin is kept, so steps 0→1 then 1→2 are reported as 0→2.
        if (moveFomPosition == -1) {
            moveFomPosition = fromPosition
        }
        moveToPosition = toPosition
    }

    /**
     * The add cell cannot be dragged.
     */
    override fun canDrag(position: Int): Boolean = position < dataList.size

    override fun onClearView() {
        onItemMoved?.let { moved ->
            if (moveFomPosition == -1 || moveToPosition == -1) return
            // A drag that ends where it started is not reported, but the positions are still
            // reset.
            if (moveFomPosition != moveToPosition) {
                if (dataList.count() > 1) {
                    moved.invoke(moveFomPosition, moveToPosition)
                }
            }
            moveFomPosition = -1
            moveToPosition = -1
        }
    }
}
