package com.ralrofen.common.widget.dataLoad

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ralrofen.common.R

/**
 * A cover over a screen's content that shows one state at a time: loading, error (tap to retry),
 * empty, or nothing at all once the content is there (the view is then gone).
 */
class DataLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** One of "type_loading", "type_content", "type_error", "type_empty". */
    var currentState: String = "type_content"
        private set

    /** The spinner's row (a ProgressBar inside). */
    val loadingView: LinearLayout = LinearLayout(context).apply { gravity = Gravity.CENTER; addView(ProgressBar(context)) }
    private val errorText: TextView = TextView(context)
    val emptyLayout: LinearLayout = LinearLayout(context)
    private val emptyText: TextView = TextView(context)

    private var errorClick: ((View?) -> Unit)? = null
    private var emptyClick: ((View?) -> Unit)? = null

    init {
        isClickable = true
        addView(loadingView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        errorText.gravity = Gravity.CENTER
        errorText.setTextColor(Color.DKGRAY)
        errorText.text = context.getString(R.string.data_loading_error)
        errorText.setOnClickListener { v -> errorClick?.invoke(v) }
        addView(errorText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        emptyLayout.orientation = LinearLayout.VERTICAL
        emptyLayout.gravity = Gravity.CENTER
        emptyText.gravity = Gravity.CENTER
        emptyText.setTextColor(Color.DKGRAY)
        emptyText.text = context.getString(R.string.data_loading_empty)
        emptyLayout.addView(emptyText)
        emptyLayout.setOnClickListener { v -> emptyClick?.invoke(v) }
        addView(emptyLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        showContentView()
    }

    /** The empty state's view with a title (tvNoticeTitle) and an action link (tv_save_now). */
    val emptyView: View by lazy {
        emptyLayout.removeAllViews()
        android.view.LayoutInflater.from(context).inflate(R.layout.layout_data_loading_notice_empty, emptyLayout, true)
        emptyLayout
    }

    fun showLoading() = show("type_loading", loadingView)

    fun showContentView() = show("type_content", null)

    /** Shows the error state; text replaces the default message, onClick replaces the retry action. */
    fun showErrorView(text: String? = null, onClick: (() -> Unit)? = null) {
        if (text != null) errorText.text = text
        if (onClick != null) errorClick = { onClick() }
        show("type_error", errorText)
    }

    /** The names the show-off screens give: [onRetry] the retry action; [retryText] a second line under [text]. */
    fun showErrorView(vararg none: Unit, onRetry: () -> Unit) = showErrorView(null, onRetry)
    fun showErrorView(text: String?, retryText: String) = showErrorView((text ?: context.getString(R.string.data_loading_error)) + "\n" + retryText)

    fun showEmptyView() = show("type_empty", emptyLayout)

    /** The empty state's layout, holding the children tagged "empty" (the vararg keeps it apart from [emptyView]'s getter). */
    fun getEmptyView(vararg none: Unit): View = emptyLayout

    /** Children declared in the layout with android:tag="empty" make up the empty state. */
    override fun onFinishInflate() {
        super.onFinishInflate()
        (0 until childCount).map { getChildAt(it) }.filter { it.tag == "empty" }.forEach { removeView(it); emptyLayout.addView(it) }
    }

    fun setErrorClickListener(listener: (View?) -> Unit) {
        errorClick = listener
    }

    fun setEmptyClickListener(listener: (View?) -> Unit) {
        emptyClick = listener
    }

    private fun show(state: String, child: View?) {
        currentState = state
        loadingView.visibility = if (child === loadingView) VISIBLE else GONE
        errorText.visibility = if (child === errorText) VISIBLE else GONE
        emptyLayout.visibility = if (child === emptyLayout) VISIBLE else GONE
        visibility = if (child == null) GONE else VISIBLE
    }
}
