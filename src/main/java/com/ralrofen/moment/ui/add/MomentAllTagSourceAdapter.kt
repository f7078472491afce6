/*
 * Binds tags to item rows, showing each description with the delete icon hidden and collapsing
 * rows whose tag id appears in chooseTags. The list is read on each bind, so changes to it show
 * only once items are rebound.
 */
package com.ralrofen.moment.ui.add

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

class MomentAllTagSourceAdapter(private val chooseTags: MutableList<TagEntity> = mutableListOf()) : BaseQuickAdapter<TagEntity, BaseViewHolder>(R.layout.item_tag_moment) {

    override fun convert(holder: BaseViewHolder, item: TagEntity) {
        holder.getView<TextView>(R.id.tvLabel).text = item.descr
        holder.getView<View>(R.id.ivDelete).visible(false)

        val llRoot = holder.getView<LinearLayout>(R.id.llRoot)
        // Matches by id rather than by object equality, so a different TagEntity instance with the
        // same id still counts as chosen.
        val choose = chooseTags.firstOrNull { it.id == item.id }

        visTagView(choose == null, llRoot)
    }

    // Tags that are already chosen are hidden by collapsing the item to zero size.
    private fun visTagView(isShow: Boolean, view: LinearLayout) {
        val margin = view.layoutParams as ViewGroup.MarginLayoutParams
        // Both branches set size and margins because recycled rows may arrive in either state.
        if (isShow) {
            margin.width = ViewGroup.LayoutParams.WRAP_CONTENT
            margin.height = ViewGroup.LayoutParams.WRAP_CONTENT
            val dpValue = 6.dp2Px()
            margin.setMargins(dpValue, dpValue, dpValue, dpValue)
        } else {
            margin.width = 0
            margin.height = 0
            margin.setMargins(0, 0, 0, 0)
        }
    }
}
