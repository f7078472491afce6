/*
 * Binds one PhotoEntity per page. The image load is tied to the fragment's lifecycle and uses the
 * entity's crop and cache settings.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

/** The pages of my photo viewer: each photo full size with its caption (or the one in review). */
class GalleryPhotoAdapter(layoutResId: Int, data: MutableList<PhotoEntity>, private val fragment: BaseFragment) :
    BaseQuickAdapter<PhotoEntity, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: PhotoEntity) {
        holder.getView<ImageView>(R.id.iv_gallery_photo).load(item.url, cropInfo = item.cropInfo, useCache = item.useCache, lifecycleOwner = fragment)
        // The approved caption wins; the pending one shows only while the approved one is empty.
        val caption = item.about.ifEmpty { item.aboutPending }
        holder.getView<TextView>(R.id.tv_gallery_caption).apply {
            text = caption
            // When both captions are empty, the caption view hides.
            visible(caption.isNotEmpty())
        }
    }
}
