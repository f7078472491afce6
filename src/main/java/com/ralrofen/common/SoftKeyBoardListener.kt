package com.ralrofen.common

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches the soft keyboard of [activity]: [onShow] gets the keyboard height when it opens,
 * [onHide] the height it had when it closes. Call [destroy] when the screen goes away.
 */
class SoftKeyBoardListener(
    activity: Activity,
    private val onShow: (height: Int) -> Unit,
    private val onHide: (height: Int) -> Unit
) {

    private val rootView: View = activity.window.decorView
    private var visibleHeight = 0
    private var keyboardHeight = 0

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val frame = Rect()
        rootView.getWindowVisibleDisplayFrame(frame)
        val height = frame.height()
        if (visibleHeight == 0) {
            visibleHeight = height
            return@OnGlobalLayoutListener
        }
        if (height == visibleHeight) return@OnGlobalLayoutListener
        // The visible part shrinks by more than a bar's height when the keyboard opens.
        val diff = visibleHeight - height
        if (diff > MIN_KEYBOARD_HEIGHT) {
            keyboardHeight = diff
            onShow(diff)
        } else if (-diff > MIN_KEYBOARD_HEIGHT) {
            onHide(keyboardHeight.takeIf { it > 0 } ?: -diff)
        }
        visibleHeight = height
    }

    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    fun destroy() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    private companion object {
        const val MIN_KEYBOARD_HEIGHT = 200
    }
}
