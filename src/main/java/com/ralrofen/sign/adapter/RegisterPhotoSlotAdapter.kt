package com.ralrofen.sign.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.libs.extend.visible
import com.ralrofen.sign.R

/**
 * The sign-up photo grid: [slotCount] slots, the first [photos] show pictures (a delete button on
 * each, a replace button on the first, which becomes the avatar), the rest are add slots.
 * Pictures can be dragged over each other; the whole drag is reported once, when it ends, to
 * [onMoved] (from the start slot to the drop slot).
 */
abstract class RegisterPhotoSlotAdapter(
    context: Context,
    private val photos: List<String>,
    private val onItemClickListener: (Int) -> Unit,
    private val onDeleteClickListener: (Int) -> Unit,
    private val onUpdateClickListener: (Int) -> Unit,
    private val slotCount: Int
) : RecyclerView.Adapter<RegisterPhotoSlotAdapter.Holder>(), ManagePhotoItemTouchHelperCallback.ItemTouchHelperAdapter {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.ivPhoto)
        val add: ImageView = view.findViewById(R.id.ivAdd)
        val delete: ImageView = view.findViewById(R.id.ivDelete)
        val update: TextView = view.findViewById(R.id.tvUpdate)
    }

    private val inflater = LayoutInflater.from(context)
    private var dragFrom = -1
    private var dragTo = -1

    protected var onMoved: ((from: Int, to: Int) -> Unit)? = null

    override fun getItemCount(): Int = maxOf(slotCount, photos.size)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.item_register_photo_slot, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val hasPhoto = position < photos.size
        holder.photo.visible(hasPhoto)
        holder.delete.visible(hasPhoto)
        holder.update.visible(hasPhoto && position == 0)
        holder.add.visible(!hasPhoto)
        if (hasPhoto) holder.photo.load(photos[position]) else holder.photo.setImageDrawable(null)
        holder.itemView.setOnClickListener { holder.bindingAdapterPosition.takeIf { it >= 0 }?.let(onItemClickListener) }
        holder.delete.setOnClickListener { holder.bindingAdapterPosition.takeIf { it >= 0 }?.let(onDeleteClickListener) }
        holder.update.setOnClickListener { holder.bindingAdapterPosition.takeIf { it >= 0 }?.let(onUpdateClickListener) }
    }

    override fun canDrag(position: Int): Boolean = position < photos.size

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (dragFrom < 0) dragFrom = fromPosition
        dragTo = toPosition
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onClearView() {
        val from = dragFrom
        val to = dragTo
        dragFrom = -1
        dragTo = -1
        if (from >= 0 && to >= 0 && from != to) onMoved?.invoke(from, to) else notifyDataSetChanged()
    }
}
