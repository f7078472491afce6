/*
 * Puts each tag's description into a tag chip. The delete icon's visibility and the root's
 * selected state come from the constructor flags, so they are the same for every row rather than
 * depending on the item.
 */
package com.ralrofen.blog.ui.add

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.libs.extend.visible

class BlogSelectTagAdapter(
    private val selected: Boolean = false,
    private val isShowDelete: Boolean = false,
) : BaseQuickAdapter<TagEntity, BaseViewHolder>(R.layout.item_select_tag_blog){
    override fun convert(holder: BaseViewHolder, item: TagEntity) {
        holder.getView<TextView>(R.id.tvLabel).text = item.descr
        holder.getView<View>(R.id.ivDelete).visible(isShowDelete)
        holder.getView<LinearLayout>(R.id.llRoot).setSelected(selected)
    }
}
