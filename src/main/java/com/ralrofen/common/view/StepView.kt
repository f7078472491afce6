package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** The steps of a form: shows "Step n of count"; [go] moves to a step, [state] sets how it moves. */
class StepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    var stepCount = 2
    var currentStep = 0
        private set
    private var animationDuration = 0

    val state: State get() = State()

    init {
        gravity = Gravity.CENTER
        show()
    }

    /** Moves to [step] (from 0); with [animate], the text fades in over the set duration. */
    fun go(step: Int, animate: Boolean) {
        currentStep = step.coerceIn(0, stepCount - 1)
        show()
        if (animate && animationDuration > 0) {
            alpha = 0f
            animate().alpha(1f).setDuration(animationDuration.toLong()).start()
        }
    }

    private fun show() {
        text = "Step ${currentStep + 1} of $stepCount"
    }

    inner class State {
        private var duration = animationDuration
        private var count = stepCount
        fun animationDuration(ms: Int) = apply { duration = ms }
        fun stepsNumber(n: Int) = apply { count = n }
        fun commit() {
            animationDuration = duration
            stepCount = count
            go(currentStep, false)
        }
    }
}
