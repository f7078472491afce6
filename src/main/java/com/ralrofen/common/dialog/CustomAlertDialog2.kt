/*
 * An alert whose constructor runs the config block against itself, so title, content, the two
 * buttons and uppercase are set before onCreate reads them. onCreate builds everything in code: a
 * white rounded panel with the title and content shown only when non-empty, then the non-null
 * buttons, positive first. The explicit setX methods and the @set:JvmName-renamed property setters
 * let the same fields be written either as assignments or as method calls without clashing JVM
 * signatures. Fields are read only in onCreate, which runs once, so changes made after the first
 * show are not drawn.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

/**
 * An alert built by a configuration block: a title, a text and up to two buttons, the positive
 * one first. A button closes the dialog, then runs its click.
 */
open class CustomAlertDialog2(
    context: Context,
    config: CustomAlertDialog2.() -> Unit = {}
) : Dialog(context) {

    /** One button: its text, what a tap does, and whether it is drawn filled and/or outlined. */
    class ActionButton(
        @set:JvmName("assignText") var text: String = "",
        @set:JvmName("assignClick") var click: ((View) -> Unit)? = null,
        var fillColor: Boolean = false,
        var outline: Boolean = false,
    ) {
        /**
         * Sits beside the text property, whose generated setter is renamed assignText so the two
         * setText(String) methods don't clash.
         */
        fun setText(value: String) {
            text = value
        }

        fun setClick(value: (View) -> Unit) {
            click = value
        }
    }

    // An empty title or content means that row is left out entirely.
    var title: String = ""
    var content: String = ""
    @set:JvmName("assignPositiveButton")
    var positiveButton: ActionButton? = null
    @set:JvmName("assignNegativeButton")
    var negativeButton: ActionButton? = null
    // Applies to the title and button texts only; the content is never upper-cased.
    private var uppercase = false

    // Runs in the constructor, so anything the block sets is in place before onCreate.
    init {
        config()
    }

    // Stores the title in the field that onCreate draws instead of the window title; the window
    // title is removed by FEATURE_NO_TITLE. null becomes "".
    override fun setTitle(title: CharSequence?) {
        this.title = title?.toString() ?: ""
    }

    fun setContent(text: CharSequence) {
        content = text.toString()
    }

    fun setPositiveButton(button: ActionButton) {
        positiveButton = button
    }

    fun setNegativeButton(button: ActionButton) {
        negativeButton = button
    }

    fun setUppercase(value: Boolean) {
        uppercase = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView; the platform rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Sizes are given in dp and converted here. For example, density 2.0 gives pad = 48px and
        // a panel corner of 24px.
        val density = context.resources.displayMetrics.density
        val pad = (24 * density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 12 * density
            }
        }
        if (title.isNotEmpty()) {
            root.addView(TextView(context).apply {
                text = if (uppercase) title.uppercase() else title
                textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
            })
        }
        if (content.isNotEmpty()) {
            root.addView(TextView(context).apply {
                text = content
                textSize = 15f
                setTextColor(Color.DKGRAY)
                gravity = Gravity.CENTER
                setPadding(0, pad / 2, 0, pad / 2)
            })
        }
        // listOfNotNull keeps the order positive then negative and skips missing buttons; with
        // neither set, no button is drawn.
        listOfNotNull(positiveButton, negativeButton).forEach { button ->
            root.addView(TextView(context).apply {
                text = if (uppercase) button.text.uppercase() else button.text
                textSize = 15f
                gravity = Gravity.CENTER
                setPadding(0, pad / 2, 0, pad / 2)
                // The positive button is always filled. The negative one is filled only when
                // fillColor is set. The border appears when outline is set or the button is
                // unfilled, and its width is the density rounded down, at least 1px (density 2.75
                // gives 2px).
                val filled = button === positiveButton || button.fillColor
                setTextColor(if (filled) Color.WHITE else Color.BLACK)
                background = GradientDrawable().apply {
                    cornerRadius = 24 * density
                    setColor(if (filled) Color.BLACK else Color.WHITE)
                    if (button.outline || !filled) setStroke(density.toInt().coerceAtLeast(1), Color.BLACK)
                }
                // A tap always closes the dialog; with click null that is all it does.
                setOnClickListener { v ->
                    dismiss()
                    button.click?.invoke(v)
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // For example, with pad = 48px each button gets a 16px gap above it.
                topMargin = pad / 3
            })
        }
        setContentView(root)
        // A transparent window background lets the panel's rounded corners show instead of the
        // default window frame.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
