package com.ralrofen.sign.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.visible
import com.ralrofen.sign.R

/**
 * The photos picked in RegisterFiveFragment, then one add cell while fewer than [MAX_PHOTOS]
 * are picked. Tapping a cell reports its position and, for each position, whether the photo
 * tips should show first (only when adding the first photo).
 */
class RegisterPhotoAdapter(context: Context, private val photos: List<String>) :
    RecyclerView.Adapter<RegisterPhotoAdapter.Holder>() {

    interface OnClickEventListener {
        fun onItemClick(position: Int, showTips: List<Boolean>)
    }

    interface OnDeleteEventListener {
        fun onItemDelete(position: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.ivPhoto)
        val add: ImageView = view.findViewById(R.id.ivAdd)
        val delete: ImageView = view.findViewById(R.id.ivDelete)
        val update: TextView = view.findViewById(R.id.tvUpdate)
    }

    private val inflater = LayoutInflater.from(context)
    private var clickListener: OnClickEventListener? = null
    private var removeListener: OnDeleteEventListener? = null

    fun setOnItemClickListener(listener: OnClickEventListener) {
        clickListener = listener
    }

    fun setOnRemoveListener(listener: OnDeleteEventListener) {
        removeListener = listener
    }

    override fun getItemCount(): Int = photos.size + if (photos.size < MAX_PHOTOS) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.item_register_photo_slot, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val hasPhoto = position < photos.size
        holder.photo.visible(hasPhoto)
        holder.delete.visible(hasPhoto)
        holder.update.visible(false)
        holder.add.visible(!hasPhoto)
        if (hasPhoto) holder.photo.load(photos[position]) else holder.photo.setImageDrawable(null)
        holder.itemView.setOnClickListener {
            val at = holder.bindingAdapterPosition
            if (at >= 0) clickListener?.onItemClick(at, List(itemCount) { photos.isEmpty() })
        }
        holder.delete.setOnClickListener {
            holder.bindingAdapterPosition.takeIf { it in photos.indices }?.let { removeListener?.onItemDelete(it) }
        }
    }

    companion object {
        const val MAX_PHOTOS = 9
    }
}
