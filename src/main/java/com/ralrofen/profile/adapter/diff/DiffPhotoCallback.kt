package com.ralrofen.profile.adapter.diff

import androidx.recyclerview.widget.DiffUtil
import com.ralrofen.common.data.entity.PhotoEntity

/** Photos are the same item when id and type match, and the same content when all fields do. */
class DiffPhotoCallback : DiffUtil.ItemCallback<PhotoEntity>() {
    override fun areItemsTheSame(oldItem: PhotoEntity, newItem: PhotoEntity): Boolean =
        oldItem.id == newItem.id && oldItem.type == newItem.type

    override fun areContentsTheSame(oldItem: PhotoEntity, newItem: PhotoEntity): Boolean = oldItem == newItem
}
