/*
 * Shows the chosen photos and an add tile in one grid, telling them apart only by the path
 * "photo_placeHolder". Callers register callbacks through setItemClick and setDeleteClick before
 * rows are bound. Each bound row reads those callbacks when clicked, so a later registration also
 * applies to rows already shown.
 */
package com.ralrofen.module_center.wedding

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.module_center.R

/**
 * The chosen photos (up to [maxCount]) and the add tile (path "photo_placeHolder"): the tile runs
 * the item click, a photo's delete mark the delete click.
 */
class UserProfileGalleryAdapter(private val maxCount: Int) : BaseQuickAdapter<AssetEntity, BaseViewHolder>(R.layout.item_wedding_gallery_photo) {

    /**
     * Both callbacks default to doing nothing, so clicks before registration are ignored.
     */
    private var itemClick: () -> Unit = {}
    private var deleteClick: (AssetEntity) -> Unit = {}

    fun setItemClick(action: () -> Unit) {
        itemClick = action
    }

    fun setDeleteClick(action: (AssetEntity) -> Unit) {
        deleteClick = action
    }

    override fun convert(holder: BaseViewHolder, item: AssetEntity) {
        val isAdd = item.path == "photo_placeHolder"
        val photo = holder.getView<ImageView>(R.id.iv_wedding_photo)
        // The add tile gets a fixed icon, and real photos load from their path.
        if (isAdd) photo.setImageResource(R.drawable.icon_more) else photo.load(item.path)
        holder.getView<ImageView>(R.id.iv_wedding_photo_delete).apply {
            visible(!isAdd)
            click { deleteClick(item) }
        }
        // The add tile fires only while the real photos number fewer than maxCount. For example,
        // with maxCount 6, five photos plus the tile opens the picker, but six photos ignore the
        // tap.
        photo.click { if (isAdd && data.count { it.path != "photo_placeHolder" } < maxCount) itemClick() }
    }
}
