package com.ralrofen.message.fragment

import android.content.Context
import android.util.AttributeSet
import com.shizhefei.view.indicator.RecyclerIndicatorView

/** The scrolling row of GIF category tabs in the sticker panel. */
class TenorCategoriesRecyclerIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerIndicatorView(context, attrs)
