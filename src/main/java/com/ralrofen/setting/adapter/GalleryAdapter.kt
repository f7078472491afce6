package com.ralrofen.setting.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.setting.R

/**
 * The pictures attached to a feedback or report form. An entry whose path is "photo_placeHolder"
 * is the add tile; at most maxPhotoCount entries are shown.
 */
class GalleryAdapter(private val maxPhotoCount: Int) :
    BaseQuickAdapter<AssetEntity, BaseViewHolder>(R.layout.item_setting_gallery_photo) {

    private var onItemClick: (() -> Unit)? = null

    private var onDeleteClick: ((AssetEntity) -> Unit)? = null

    /** Tapping the add tile. */
    fun setItemClick(onItemClick: () -> Unit) {
        this.onItemClick = onItemClick
    }

    /** Tapping the delete mark of a picture. */
    fun setDeleteClick(onDeleteClick: (AssetEntity) -> Unit) {
        this.onDeleteClick = onDeleteClick
    }

    override fun getDefItemCount(): Int = data.size.coerceAtMost(maxPhotoCount)

    override fun convert(holder: BaseViewHolder, item: AssetEntity) {
        val photo = holder.getView<ImageView>(R.id.ivGalleryPhoto)
        val add = holder.getView<ImageView>(R.id.ivGalleryAdd)
        val delete = holder.getView<ImageView>(R.id.ivGalleryDelete)
        val isAdd = item.path == PHOTO_PLACE_HOLDER
        add.visible(isAdd)
        delete.visible(!isAdd)
        photo.visible(!isAdd)
        if (isAdd) {
            holder.itemView.click { onItemClick?.invoke() }
        } else {
            photo.load(item.path, radius = 8.dp2Px())
            holder.itemView.setOnClickListener(null)
            delete.click { onDeleteClick?.invoke(item) }
        }
    }

    companion object {
        const val PHOTO_PLACE_HOLDER = "photo_placeHolder"
    }
}
