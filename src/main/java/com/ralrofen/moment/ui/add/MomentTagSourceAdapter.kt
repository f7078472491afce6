/*
 * Binds hashtag chips, with two constructor flags fixed for the whole list. Every chip shows or
 * hides its delete button, and uses the chosen look or not, in the same way.
 */
package com.ralrofen.moment.ui.add

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

/**
 * Hashtag chips: [isDelete] shows each chip's delete button (R.id.ivDelete); [isChooseHashTag]
 * draws the chips as chosen ones.
 */
class MomentTagSourceAdapter(
    private val isDelete: Boolean = true,
    private val isChooseHashTag: Boolean = false,
) : BaseQuickAdapter<TagEntity, BaseViewHolder>(R.layout.item_tag_moment) {

    override fun convert(holder: BaseViewHolder, item: TagEntity) {
        holder.getView<TextView>(R.id.tvLabel).apply {
            text = item.descr
            // The selected state lets the layout's selector draw the chip as chosen.
            isSelected = isChooseHashTag
        }
        holder.getView<View>(R.id.ivDelete).visible(isDelete)
    }
}
