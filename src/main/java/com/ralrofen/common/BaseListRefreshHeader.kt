/*
 * Uses the same hand-built row of spinner and text as the load-more footer, driven by
 * SmartRefreshLayout's state callbacks. Here the spinner is never hidden: it stays visible in
 * every state, and only the text follows the state.
 */
package com.ralrofen.common

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ralrofen.libs.extend.dp2Px
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/**
 * The list screens' pull-to-refresh header: a spinner and a line of text that follows the
 * refresh state.
 */
class BaseListRefreshHeader @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SimpleComponent(context, attrs, defStyleAttr), RefreshHeader {

    private val progress = ProgressBar(context).apply { isIndeterminate = true }
    private val text = TextView(context).apply { textSize = 13f }

    init {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(progress, LinearLayout.LayoutParams(20.dp2Px(), 20.dp2Px()).apply { marginEnd = 8.dp2Px() })
            addView(text)
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, 56.dp2Px()))
        text.setText(R.string.base_list_pull_to_refresh)
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        text.setText(
            when (newState) {
                // ReleaseToRefresh is the drag past the trigger point. Refreshing and
                // RefreshReleased share the refreshing text, and every other state returns to the
                // pull text.
                RefreshState.ReleaseToRefresh -> R.string.base_list_release_to_refresh
                RefreshState.Refreshing, RefreshState.RefreshReleased -> R.string.base_list_refreshing
                else -> R.string.base_list_pull_to_refresh
            }
        )
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        // The done or failed text stays for the returned 300 ms before the layout closes the
        // header, so the outcome can be read.
        text.setText(if (success) R.string.base_list_refresh_done else R.string.base_list_refresh_failed)
        return 300
    }
}
