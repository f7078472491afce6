/*
 * Reorders the caller's photos list in place while the user drags. onItemMove runs for each step
 * of a drag: dragFrom keeps the first start and dragTo the latest target. onClearView reports that
 * net move once and resets both. The add cell can be neither dragged nor dropped on.
 */
package com.ralrofen.user.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

/**
 * The edit-profile photo grid: [photos] then one "add" cell. A tap hands the position to
 * [onItemClick] (the add cell's position is photos.size); a drag between photos reorders them and
 * reports the move, once dropped, to the [OnActionListener].
 */
class EditPhotoAdapter(
    private val context: Context,
    private val photos: MutableList<PhotoEntity>,
    private val onItemClick: (Int) -> Unit,
) : RecyclerView.Adapter<EditPhotoAdapter.Holder>(), ManagePhotoItemTouchHelperCallback.ItemTouchHelperAdapter {

    interface OnActionListener {
        fun onItemMoved(fromPosition: Int, toPosition: Int)
    }

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    private var listener: OnActionListener? = null
    /**
     * -1 means no drag is in progress.
     */
    private var dragFrom = -1
    private var dragTo = -1

    fun setOnActionListener(listener: OnActionListener) {
        this.listener = listener
    }

    /**
     * The extra row is the add cell.
     */
    override fun getItemCount() = photos.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ImageView(context).apply {
        id = R.id.iv_edit_photo
        scaleType = ImageView.ScaleType.CENTER_CROP
        // 110 dp tall, for example 330 px at density 3.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (110 * context.resources.displayMetrics.density).toInt())
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (position < photos.size) holder.image.load(photos[position].url) else holder.image.setImageResource(R.drawable.ic_add_photo)
        // The position is read at tap time, so a moved cell reports where it is now.
        holder.image.click { onItemClick(holder.bindingAdapterPosition) }
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Moves onto the add cell are refused, which keeps it last.
        if (toPosition >= photos.size) return
        if (dragFrom < 0) dragFrom = fromPosition
        dragTo = toPosition
        // Removing and then inserting shifts the items in between: moving 0 to 2 in [A, B, C]
        // gives [B, C, A].
        photos.add(toPosition, photos.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun canDrag(position: Int) = position < photos.size

    override fun onClearView() {
        // A drag that ends where it began, such as 0 to 2 and back to 0, reports nothing.
        if (dragFrom >= 0 && dragTo >= 0 && dragFrom != dragTo) listener?.onItemMoved(dragFrom, dragTo)
        dragFrom = -1
        dragTo = -1
    }
}
