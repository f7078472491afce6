package com.ralrofen.common.extend

import android.content.Context
import android.util.AttributeSet

/** The discover tab's title row: a [CustomMasonRecyclerIndicatorView] that fades out at its ends when its titles overflow. */
class CustomMasonDiscoverRecyclerIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    CustomMasonRecyclerIndicatorView(context, attrs) {

    init {
        isHorizontalFadingEdgeEnabled = true
        setFadingEdgeLength((24 * resources.displayMetrics.density).toInt())
    }
}
