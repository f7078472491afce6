/*
 * Each category is a single TextView, with its title as the text and its icon as the start
 * drawable.
 */
package com.ralrofen.user.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.user.R
import com.ralrofen.user.entity.QuestionCategoriesEvent

/** The fun-question categories: each its icon and title on one row. */
class QuestionCategoriesAdapter : BaseQuickAdapter<QuestionCategoriesEvent, BaseViewHolder>(R.layout.item_question_category) {
    override fun convert(holder: BaseViewHolder, item: QuestionCategoriesEvent) {
        holder.getView<TextView>(R.id.tv_question_category).apply {
            text = item.title
            // The start side is relative, so in right-to-left layouts the icon sits on the right;
            // 0 for the other sides means no drawable.
            setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, 0, 0, 0)
        }
    }
}
