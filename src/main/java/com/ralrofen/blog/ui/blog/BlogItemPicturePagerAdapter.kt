/*
 * Adapter for a blog item's picture grid that shows at most nine pictures, given the full picture
 * count up front. Above nine, getDefItemCount reports nine, and the ninth cell gets a mask and a
 * "+N" label for the pictures that are not shown.
 */
package com.ralrofen.blog.ui.blog

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.common.data.entity.BlogPictureInfoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible

class BlogItemPicturePagerAdapter(private val totalCount: Int) :
    BaseQuickAdapter<BlogPictureInfoEntity, BaseViewHolder>(R.layout.item_blog_picture) {
    override fun convert(holder: BaseViewHolder, item: BlogPictureInfoEntity) {
        holder.getView<ImageView>(R.id.iv).load(item.url, option = "option_normal", radius = 0)
        val mask = holder.getView<View>(R.id.mask)

        val number = holder.getView<TextView>(R.id.number)
        // At most nine pictures are shown; the ninth one carries the count of the hidden rest
        if (totalCount > 9 && getItemPosition(item) == 8) {
            mask.visible()
            number.visible()
            // For example, 12 pictures give 9 cells, and the last cell reads "+3".
            number.text = "+${totalCount - 9}"
        } else {
            // Hidden explicitly because cells are recycled, so a cell once bound as the ninth
            // would otherwise keep its mask.
            mask.gone()
            number.gone()
        }
    }

    override fun getDefItemCount(): Int {
        return if (totalCount > 9) {
            9
        } else {
            // Nine or fewer pictures: the size of the data list itself.
            super.getDefItemCount()
        }
    }
}
