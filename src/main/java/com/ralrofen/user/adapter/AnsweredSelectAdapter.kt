/*
 * Binds one answer option per row, drawing the option whose answerId equals selectAnswerId as
 * chosen. Every other option is shown struck through and greyed. The font comes from
 * isSecondEdition. selectAnswerId is a public var that AnsweredAdapter reads back on its button
 * click. Because it is only consulted during convert, reassigning it redraws rows only after the
 * adapter is notified.
 */
package com.ralrofen.user.adapter

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StrikethroughSpan
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AnswerEntity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.user.R

class AnsweredSelectAdapter(
    var selectAnswerId: String,
    answers: MutableList<AnswerEntity>,
    val isSecondEdition: Boolean = false
) : BaseQuickAdapter<AnswerEntity, BaseViewHolder>(R.layout.item_answered_select, answers) {
    override fun convert(holder: BaseViewHolder, item: AnswerEntity) {
        val imgSelect = holder.getView<ImageView>(R.id.iv_answer_select)
        val tvTitle = holder.getView<TextView>(R.id.tv_answer_title)

        // 设置字体
        tvTitle.typeface = ResourcesCompat.getFont(
            BaseApplication.gContext,
            if (isSecondEdition) com.ralrofen.libs.R.font.hind_medium else com.ralrofen.libs.R.font.mm_hind_medium
        )

        if (item.answerId == selectAnswerId) {
            tvTitle.text = item.answer
            imgSelect.setImageDrawable(context.drawable(R.drawable.question_ic_select))
            tvTitle.setTextColor(context.color(com.ralrofen.libs.R.color.text_theme))
        } else {
            // Appending with a StrikethroughSpan marks the whole answer as struck through.
            // SpannedString then wraps the builder as a fixed spanned value for the TextView.
            val stringBuilder = SpannableStringBuilder()
            val strikethroughSpan = StrikethroughSpan()
            stringBuilder.append(item.answer, strikethroughSpan, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            tvTitle.text = SpannedString(stringBuilder)
            imgSelect.setImageDrawable(context.drawable(R.drawable.question_answer_un_selected))
            tvTitle.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
        }
    }
}
