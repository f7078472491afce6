/*
 * Builds a vertical list in code: refresh clears the view, then adds the question text and one
 * text view per option in the entity's order. Each option's click reports that option's id to the
 * listener set last, and taps do nothing until one is set.
 */
package com.ralrofen.module_center.millionairetest

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.data.entity.MillionaireQuestionEntity
import com.ralrofen.module_center.R

/** One question of the millionaire test with its options; a tapped option's id goes to the listener. */
class MillionaireQuestionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface QuestionViewItemClickListener {
        fun itemClick(answerId: String)
    }

    private var listener: QuestionViewItemClickListener? = null

    init {
        orientation = VERTICAL
    }

    fun refresh(item: MillionaireQuestionEntity) {
        removeAllViews()
        addView(TextView(context).apply {
            text = item.question
            textSize = 18f
            setPadding(0, 0, 0, 32)
        })
        item.options.forEach { option ->
            addView(TextView(context).apply {
                // Every option view gets the same id, so it marks option rows rather than telling
                // them apart.
                id = R.id.tv_millionaire_option
                text = option.content
                textSize = 16f
                // These paddings are raw pixels; no dp conversion is applied.
                setPadding(24, 24, 24, 24)
                setOnClickListener { listener?.itemClick(option.optionId) }
            })
        }
    }

    fun setQuestionViewItemClickListener(listener: QuestionViewItemClickListener) {
        this.listener = listener
    }
}
