/*
 * Renders tag chips in a multi-type adapter and collapses the ones already in chooseTags. The
 * delegate returns type 0 for every position, so only item_blog_label is inflated and convert
 * handles only that type. Type 1 is registered but never produced. Hidden tags stay in the data,
 * and their view is shrunk to zero size with no margins.
 */
package com.ralrofen.blog.ui.add

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.libs.extend.dp2Px

class BlogTagAdapter(
    private val chooseTags: MutableList<TagEntity> = mutableListOf()
) : BaseDelegateMultiAdapter<TagEntity, BaseViewHolder>() {

    init {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<TagEntity>() {
            override fun getItemType(data: List<TagEntity>, position: Int): Int {
                return 0
            }
        })
        getMultiTypeDelegate()?.addItemType(1, R.layout.item_blog_add_label)?.addItemType(
            0,
            R.layout.item_blog_label
        )
    }


    override fun convert(holder: BaseViewHolder, item: TagEntity) {
        when (holder.itemViewType) {
            0 -> {
                holder.getView<TextView>(R.id.tvLabel).let {
                    it.text = item.descr
                    // 已选中的标签不再显示
                    val findTags =
                        chooseTags.filter { (item.id == it.id) }
                    visTagView(findTags.isEmpty(), it)
                }
            }
        }
    }

    private fun visTagView(isShow: Boolean, view: TextView) {
        val layoutParams: ViewGroup.LayoutParams = view.layoutParams
        // The cast requires the chip's parent in item_blog_label to be a LinearLayout; otherwise
        // it throws ClassCastException.
        val params = layoutParams as LinearLayout.LayoutParams
        if (isShow) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.setMargins(6.dp2Px(), 6.dp2Px(), 6.dp2Px(), 6.dp2Px())
        } else {
            layoutParams.width = 0
            layoutParams.height = 0
            layoutParams.setMargins(0, 0, 0, 0)
        }
    }
}
