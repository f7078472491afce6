/*
 * Binds a photo picker grid of camera, folder and image tiles, with each tile's kind chosen by
 * GalleryTypeDelegate. Selection lives in selects: its order gives each picked image its badge
 * number, and its size against maxSelected decides whether unpicked images are masked. convert
 * reads selects only while binding, so callers that change the list must refresh the affected
 * rows.
 */
package com.ralrofen.common.activity.photo.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.common.widget.gallery.GalleryTypeDelegate
import com.ralrofen.libs.extend.string

class GalleryAdapter(private val maxSelected: Int) :
    BaseDelegateMultiAdapter<GalleryModel, BaseViewHolder>(null) {

    /**
     * Selected models in pick order; an item counts as selected when judgeGalleryModel matches it
     * against any entry, not by identity.
     */
    var selects: MutableList<GalleryModel> = mutableListOf()

    init {
        setMultiTypeDelegate(GalleryTypeDelegate())
        getMultiTypeDelegate()?.addItemType(0, R.layout.item_gallery_camera)
            ?.addItemType(2, R.layout.item_gallery_camera)
            ?.addItemType(1, R.layout.item_gallery_image)
    }

    override fun convert(holder: BaseViewHolder, item: GalleryModel) {
        when (holder.itemViewType) {
            1 -> { // 图片
                holder.getView<ImageView>(R.id.iv_thumb).load(item.path)
                val mask = holder.getView<View>(R.id.v_mask)
                val check = holder.getView<View>(R.id.cb_check)
                val checkNumber = holder.getView<TextView>(R.id.tv_gallery_check)
                if (isInSelect(item)) {
                    mask.visibility = View.GONE
                    check.visibility = View.GONE
                    // Badge is the 1-based pick order: a match at index 2 shows 3; if several
                    // entries match, the first wins.
                    val index = selects.indexOfFirst { judgeGalleryModel(it, item) } + 1
                    checkNumber.visibility = View.VISIBLE
                    checkNumber.text = index.toString()
                    // Returning here keeps the badge visible; the other branches fall through to
                    // hide it.
                    return
                } else if (selects.size >= maxSelected) {
                    mask.visibility = View.VISIBLE
                    check.visibility = View.GONE
                } else {
                    mask.visibility = View.GONE
                    check.visibility = View.VISIBLE
                }
                checkNumber.visibility = View.GONE
            }
            0 -> { // 相机
                holder.getView<ImageView>(R.id.imgTakePicture)
                    .setImageResource(R.drawable.take_a_photo)
                // Shrinks the label as the user font scale grows; for example, a scale of 1.25
                // gives 11 / 1.25 = 8.8.
                if (UserManager.getInstance().userSetFontScale > 1) {
                    holder.getView<TextView>(R.id.tvLabel).textSize =
                        11 / UserManager.getInstance().userSetFontScale
                }
            }
            2 -> { // 最后一张目录
                holder.getView<ImageView>(R.id.imgTakePicture)
                    .setImageResource(R.drawable.icon_folder)
                holder.getView<TextView>(R.id.tvLabel).text = string(R.string.choose_photo)
            }
        }
    }

    private fun judgeGalleryModel(old: GalleryModel, model: GalleryModel): Boolean {
        // The match is one-sided: old's originPath is compared with the new item's path and
        // truePath, but not the reverse.
        return (old.truePath == model.truePath || old.path == model.path || old.originPath == model.path || old.originPath == model.truePath)
    }

    private fun isInSelect(galleryModel: GalleryModel): Boolean {
        return selects.any { judgeGalleryModel(it, galleryModel) }
    }
}
