package com.ralrofen.message

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A bar over the top of a chat list telling the state of the chat connection. [theme] picks its
 * colours: 2 = cannot connect (red), 3 = connecting (grey); anything else = neutral.
 */
class TopReminder @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val textView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    private val hideRunnable = Runnable { dismiss() }

    var theme: Int = 0
        set(value) {
            field = value
            when (value) {
                2 -> {
                    setBackgroundColor(Color.parseColor("#FFFDECEA"))
                    textView.setTextColor(Color.parseColor("#FFEA5043"))
                }
                3 -> {
                    setBackgroundColor(Color.parseColor("#FFF2F2F2"))
                    textView.setTextColor(Color.parseColor("#FF888888"))
                }
                else -> {
                    setBackgroundColor(Color.WHITE)
                    textView.setTextColor(Color.parseColor("#FF222222"))
                }
            }
        }

    init {
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        theme = 0
        visibility = View.GONE
    }

    /**
     * Shows [text]. [dismiss]: hides again by itself after a few seconds. [reconnect]: the
     * connection is being retried on its own; otherwise a tap on the bar calls [onRetry].
     */
    fun show(text: String, dismiss: Boolean, reconnect: Boolean, onRetry: () -> Unit = {}) {
        removeCallbacks(hideRunnable)
        textView.text = text
        visibility = View.VISIBLE
        if (reconnect) {
            setOnClickListener(null)
            isClickable = false
        } else {
            setOnClickListener { onRetry() }
        }
        if (dismiss) postDelayed(hideRunnable, 3000L)
    }

    fun dismiss() {
        removeCallbacks(hideRunnable)
        visibility = View.GONE
    }
}
