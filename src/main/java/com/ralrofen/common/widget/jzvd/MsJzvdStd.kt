package com.ralrofen.common.widget.jzvd

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import cn.jzvd.JzvdStd

/**
 * The app's inline video player: the fullscreen button can hand over to the host's own full
 * screen page ([canFullScreen]), a double tap can run an action ([setDoubleClick]) and the title
 * line shows a description.
 */
class MsJzvdStd @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : JzvdStd(context, attrs) {

    private var fullScreenAction: (() -> Unit)? = null
    private var doubleClickAction: (() -> Unit)? = null
    private var pauseProgressWhenDown = true

    private val doubleTapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            val action = doubleClickAction ?: return false
            action()
            return true
        }
    })

    /** Replaces the library's fullscreen with [action]. */
    fun canFullScreen(action: () -> Unit) {
        fullScreenAction = action
    }

    fun setDoubleClick(action: () -> Unit) {
        doubleClickAction = action
    }

    /** When false, touching the seek bar does not pause playback while dragging. */
    fun setPauseProgressWhenDown(pause: Boolean) {
        pauseProgressWhenDown = pause
    }

    fun setDescription(description: String) {
        titleTextView?.text = description
    }

    override fun onClick(v: View) {
        val action = fullScreenAction
        if (v.id == cn.jzvd.R.id.fullscreen && action != null) {
            action()
            return
        }
        super.onClick(v)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v.id == cn.jzvd.R.id.surface_container && doubleClickAction != null) {
            doubleTapDetector.onTouchEvent(event)
        }
        return super.onTouch(v, event)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (pauseProgressWhenDown) super.onStartTrackingTouch(seekBar)
    }
}
