package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** A thin bar showing how far through a series of pages the user is ("3 of 10"). */
class CommonTopProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    fun setMaxProgress(max: Int) {
        this.max = max
    }

    fun setCurrentProgress(current: Int) {
        progress = current
    }
}
