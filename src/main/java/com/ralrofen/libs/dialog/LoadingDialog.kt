/*
 * Builds a modal spinner in code. An 80 dp square with a translucent dark, rounded background
 * holds a centred 40 dp ProgressBar. The window background is made transparent and dimming is
 * turned off, so only the box shows over the screen.
 */
package com.ralrofen.libs.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A small modal spinner shown while a request runs. It cannot be cancelled by touching outside.
 */
class LoadingDialog(context: Context) : Dialog(context) {

    init {
        // Must run before any content is set. Calling it in init ensures it runs before onCreate
        // calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels. For example, at density 2.0 the box is 160 px square, the spinner
        // 80 px and the corner radius 24 px.
        val density = context.resources.displayMetrics.density
        val box = (80 * density).toInt()
        val container = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#99000000"))
                cornerRadius = 12 * density
            }
            addView(ProgressBar(context), FrameLayout.LayoutParams(
                (40 * density).toInt(), (40 * density).toInt(), Gravity.CENTER))
        }
        setContentView(container, FrameLayout.LayoutParams(box, box))
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A dim of 0 leaves the screen behind the box at full brightness.
            setDimAmount(0f)
        }
    }
}
