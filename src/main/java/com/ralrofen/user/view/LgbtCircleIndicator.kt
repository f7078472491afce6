package com.ralrofen.user.view

import android.content.Context
import android.graphics.Color
import com.youth.banner.indicator.CircleIndicator

/** The Pride-month banner's dots: white, the current one fully opaque. */
class LgbtCircleIndicator(context: Context) : CircleIndicator(context) {
    init {
        indicatorConfig.setNormalColor(Color.parseColor("#80FFFFFF")).setSelectedColor(Color.WHITE)
    }
}
