/*
 * refresh rebuilds the view: a title, then one RadioButton per answer, each kept in answerViews
 * with its answerId. The buttons sit directly in a LinearLayout rather than a RadioGroup, so a
 * click checks the chosen button and unchecks the rest by hand before passing the id to onAnswer.
 */
package com.ralrofen.user.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.libs.extend.click

/** A fun question and its answers, one to pick; the chosen one ([QuestionEntity.answerId]) is checked. */
open class QuestionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    LinearLayout(context, attrs, defStyle) {

    interface QuestionViewItemClickListener {
        fun itemClick(answerId: String)
    }

    private var onAnswer: ((String) -> Unit)? = null
    private val answerViews = mutableListOf<Pair<String, RadioButton>>()

    init {
        orientation = VERTICAL
    }

    fun setQuestionViewItemClickListener(listener: QuestionViewItemClickListener) {
        onAnswer = listener::itemClick
    }

    /**
     * This is protected so that a subclass such as FunQuestionView can route its own listener type
     * here.
     */
    protected fun setOnAnswer(action: (String) -> Unit) {
        onAnswer = action
    }

    fun refresh(question: QuestionEntity) {
        removeAllViews()
        // The list is cleared so that clicks on the new buttons never touch buttons left over from
        // an earlier question.
        answerViews.clear()
        addView(TextView(context).apply { text = question.question; textSize = 18f })
        question.answers.forEach { answer ->
            val button = RadioButton(context).apply {
                text = answer.answer
                // If question.answerId matches no answer, no button starts checked.
                isChecked = answer.answerId == question.answerId
                click {
                    answerViews.forEach { (id, view) -> view.isChecked = id == answer.answerId }
                    onAnswer?.invoke(answer.answerId)
                }
            }
            answerViews += answer.answerId to button
            addView(button)
        }
    }
}
