package com.ralrofen.user.view

import android.content.Context
import android.util.AttributeSet

/** The fun-question card of the question pages ([isSecondEdition]: the newer card); picks an answer as [QuestionView] does. */
class FunQuestionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, val isSecondEdition: Boolean = false,
) : QuestionView(context, attrs, defStyle) {

    interface QuestionViewItemClickListener {
        fun itemClick(answerId: String)
    }

    fun setQuestionViewItemClickListener(listener: QuestionViewItemClickListener) = setOnAnswer(listener::itemClick)
}
