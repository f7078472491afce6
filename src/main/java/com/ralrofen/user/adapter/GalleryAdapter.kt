package com.ralrofen.user.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.user.R

/**
 * Picked pictures of a verification form with a trailing add cell (the entry whose path is
 * "photo_placeHolder"), shown while fewer than [max] pictures are picked; each picture can be
 * removed when [canDelete]. A tap on the add cell calls [setItemClick]'s action, one on a picture
 * the item click listener.
 */
class GalleryAdapter(private val max: Int, private val canDelete: Boolean = true) :
    BaseQuickAdapter<AssetEntity, BaseViewHolder>(R.layout.item_verify_gallery) {

    private var itemClick: (() -> Unit)? = null
    private var deleteClick: ((AssetEntity) -> Unit)? = null

    fun setItemClick(click: () -> Unit) {
        itemClick = click
    }

    fun setDeleteClick(click: (AssetEntity) -> Unit) {
        deleteClick = click
    }

    override fun convert(holder: BaseViewHolder, item: AssetEntity) {
        val isAdd = item.path == PLACEHOLDER
        val picked = data.count { it.path != PLACEHOLDER }
        holder.itemView.visible(!isAdd || picked < max)
        holder.getView<ImageView>(R.id.iv_verify_gallery_add).visible(isAdd)
        holder.getView<ImageView>(R.id.iv_verify_gallery_delete).apply {
            visible(!isAdd && canDelete)
            click { deleteClick?.invoke(item) }
        }
        holder.getView<ImageView>(R.id.iv_verify_gallery_photo).apply {
            if (isAdd) setImageDrawable(null) else load(item.path)
        }
        holder.itemView.click { if (isAdd) itemClick?.invoke() else setOnItemClick(it, holder.layoutPosition) }
    }

    companion object {
        const val PLACEHOLDER = "photo_placeHolder"
    }
}
