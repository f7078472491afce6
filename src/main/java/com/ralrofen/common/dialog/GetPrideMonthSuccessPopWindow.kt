/*
 * A content-sized PopupWindow whose view, a white rounded panel with one centered message, is
 * built in init. The class never shows itself; the caller must position and show it. A tap on the
 * panel dismisses it.
 */
package com.ralrofen.common.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.ralrofen.common.R

/**
 * Tells the user the pride badge is now lit on the profile; a tap anywhere closes it.
 */
class GetPrideMonthSuccessPopWindow(activity: Activity) : PopupWindow(
    ViewGroup.LayoutParams.WRAP_CONTENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
) {
    init {
        val density = activity.resources.displayMetrics.density
        // For example, density 3.0 gives 72px padding and a 36px corner radius.
        val pad = (24 * density).toInt()
        contentView = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 12 * density
            }
            addView(TextView(activity).apply {
                text = activity.getString(R.string.pride_month_badge_lit)
                textSize = 17f
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
            })
            // The message TextView has no listener of its own, so a tap on the text reaches this
            // panel and closes the popup.
            setOnClickListener { dismiss() }
        }
        // Focusable, so the popup takes focus while shown.
        isOutsideTouchable = true
        isFocusable = true
    }
}
