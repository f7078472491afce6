package com.ralrofen.module_center.firstdateidea

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.PerfectDataCategoryChildEntity
import com.ralrofen.common.data.config.PerfectDataCategoryEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.module_center.R

/**
 * The first-date idea categories: a row a group (its name, then its categories with their idea
 * counts). A tap on the group name goes to [onGroupClick], on a category to [onCategoryClick];
 * the category of [setCategoryId] is shown bold in the theme colour.
 */
class FirstDateIdeaCategoryTitleAdapter(
    private val onGroupClick: (PerfectDataCategoryEntity) -> Unit,
    private val onCategoryClick: (PerfectDataCategoryChildEntity) -> Unit,
) : BaseQuickAdapter<PerfectDataCategoryEntity, BaseViewHolder>(R.layout.item_first_date_idea_category_title) {

    private var categoryId = 0L

    fun setCategoryId(id: Long) {
        categoryId = id
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: PerfectDataCategoryEntity) {
        holder.getView<TextView>(R.id.tv_group).apply {
            text = item.category
            click { onGroupClick(item) }
        }
        val children = holder.getView<LinearLayout>(R.id.ll_categories)
        children.removeAllViews()
        item.children.forEach { child ->
            children.addView(TextView(context).apply {
                text = "${child.category} (${child.cnt})"
                textSize = 14f
                setPadding(0, 6.dp2Px(), 16.dp2Px(), 6.dp2Px())
                val chosen = child.id == categoryId
                setTypeface(typeface, if (chosen) Typeface.BOLD else Typeface.NORMAL)
                setTextColor(context.color(if (chosen) com.ralrofen.common.R.color.text_theme else com.ralrofen.common.R.color.color_888888))
                click { onCategoryClick(child) }
            })
        }
    }
}
