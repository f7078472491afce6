/*
 * A themed Dialog built in init: a bold title, a gray content line and an OK row stacked in a
 * rounded panel. The window width is set to 80% of the screen. OK only dismisses, and nothing is
 * reported back to the caller.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.R

/** A notice that a tag limit was reached: [title], [content] and an OK button that closes it. */
class MaxTagReminderDialog(context: Context, title: String, content: String) :
    Dialog(context, R.style.MasonAppTheme_Dialog) {

    init {
        val density = context.resources.displayMetrics.density
        // The panel uses 24dp padding on three sides and only 12dp at the bottom, since the OK row
        // brings its own height and top margin.
        val pad = (24 * density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundResource(R.drawable.dialogs_round_bg)
            setPadding(pad, pad, pad, (12 * density).toInt())
        }
        root.addView(TextView(context).apply {
            text = title
            textSize = 17f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.text_theme))
        })
        root.addView(TextView(context).apply {
            text = content
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.color_888888))
            setPadding(0, (12 * density).toInt(), 0, 0)
        })
        root.addView(TextView(context).apply {
            text = context.getString(R.string.label_ok)
            textSize = 16f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.text_theme))
            // A 48dp minimum height gives the OK row a full-size touch target even though it holds
            // one line of text.
            minHeight = (48 * density).toInt()
            setOnClickListener { dismiss() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (12 * density).toInt()
        })
        setContentView(root)
        // Set after setContentView so the window already holds the panel. Example: a 1080px-wide
        // screen gives 864px, since 0.8 × 1080 is truncated to an Int. Height wraps the content.
        window?.setLayout((context.resources.displayMetrics.widthPixels * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
