/*
 * Builds its own row of spinner and text in code, and SmartRefreshLayout drives it through three
 * callbacks. onStateChanged runs while the user drags or a load runs, onFinish runs when a load
 * ends, and setNoMoreData runs when the list reports its end or a reset. The noMoreData flag is
 * the state they share: while it is set, drag and finish states no longer change the text, so the
 * no-more line stays.
 */
package com.ralrofen.common

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/**
 * The list screens' load-more footer: a spinner while loading, a line of text otherwise.
 */
class BaseListRefreshFooter @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SimpleComponent(context, attrs, defStyleAttr), RefreshFooter {

    private val progress = ProgressBar(context).apply { isIndeterminate = true }
    private val text = TextView(context).apply { textSize = 13f }
    private var noMoreData = false

    init {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(progress, LinearLayout.LayoutParams(20.dp2Px(), 20.dp2Px()).apply { marginEnd = 8.dp2Px() })
            addView(text)
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, 56.dp2Px()))
        text.setText(R.string.base_list_pull_to_load)
        // The spinner starts hidden; only the loading states below show it.
        progress.visible(false)
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        if (noMoreData) return
        // LoadReleased is treated like Loading, so both show the spinner and the loading text.
        val loading = newState == RefreshState.Loading || newState == RefreshState.LoadReleased
        progress.visible(loading)
        text.setText(
            when {
                loading -> R.string.base_list_loading
                newState == RefreshState.ReleaseToLoad -> R.string.base_list_release_to_load
                else -> R.string.base_list_pull_to_load
            }
        )
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        progress.visible(false)
        // Returning 0 lets the layout close the footer with no delay. The failed text is written
        // only while more data may still come.
        if (!noMoreData) text.setText(if (success) R.string.base_list_pull_to_load else R.string.base_list_load_failed)
        return 0
    }

    override fun setNoMoreData(noMoreData: Boolean): Boolean {
        this.noMoreData = noMoreData
        progress.visible(false)
        // Clearing the flag puts the pull text back, and setting it hides the spinner. Returning
        // true tells the layout that this footer shows the no-more state itself.
        text.setText(if (noMoreData) R.string.base_list_no_more else R.string.base_list_pull_to_load)
        return true
    }
}
