/*
 * Shows a square cover image beside four thin bars, and plays a preview through the shared
 * MusicPlayerHelper instance while the bars move. playMusic ties playback to a lifecycle owner: an
 * observer stops the music when that owner pauses or is destroyed, and each new call first unhooks
 * the previous owner. Every player callback goes through helperListener. It drives the bar
 * animation and then forwards to the optional outside listener, so clearing that listener with
 * resetListener does not affect the bars.
 */
package com.ralrofen.common.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.libs.extend.dp2Px

/**
 * A song's cover with sound bars beside it. playMusic plays the preview through
 * [MusicPlayerHelper] (stopped when the owner pauses); the bars move while it plays.
 */
class SpotifyMusicPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val cover = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    /**
     * The four bars are built once; the animation only changes their scaleY, so their laid-out
     * size and colour stay fixed.
     */
    private val bars = List(4) { View(context).apply { setBackgroundColor(Color.parseColor("#FF1DB954")) } }
    private val barBox = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private var animator: ValueAnimator? = null
    private var playListener: MusicPlayerHelper.PlayListener? = null
    private var owner: LifecycleOwner? = null

    /**
     * Playback ends on pause as well as on destroy, so audio does not keep playing once the screen
     * leaves the foreground; stopMusic also removes this observer again.
     */
    private val ownerObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_DESTROY) stopMusic()
    }

    /** Passes the player's changes to the listener set, and moves the bars while playing. */
    private val helperListener = object : MusicPlayerHelper.PlayListener {
        override fun changeProgress(progress: Int) {
            playListener?.changeProgress(progress)
        }

        override fun changeState(state: MusicPlayerHelper.PlayState) {
            // The prepare state leaves the bars as they are, so a buffering phase does not make
            // them jump back to full height; any state other than play or prepare stops them.
            if (state == MusicPlayerHelper.PlayState.state_play) startAnim() else if (state != MusicPlayerHelper.PlayState.state_prepare) stopAnim()
            playListener?.changeState(state)
        }

        override fun onCompletion() {
            playListener?.onCompletion()
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(cover, LayoutParams(40.dp2Px(), 40.dp2Px()))
        // Each bar is 3 dp wide and 12 dp tall with 2 dp after it, so the four bars and their gaps
        // take 20 dp of width inside the 24 dp high box.
        bars.forEach { barBox.addView(it, LayoutParams(3.dp2Px(), 12.dp2Px()).apply { marginEnd = 2.dp2Px() }) }
        addView(barBox, LayoutParams(LayoutParams.WRAP_CONTENT, 24.dp2Px()))
    }

    /** Space before the cover, between the cover and the bars, and after the bars (px). */
    fun setViewSpace(start: Int, middle: Int, end: Int) {
        // Top and bottom padding are kept; only the horizontal space changes.
        setPadding(start, paddingTop, end, paddingBottom)
        (barBox.layoutParams as LayoutParams).marginStart = middle
        // Changing marginStart on the existing layout params has no visible effect until a new
        // layout pass is requested.
        barBox.requestLayout()
    }

    fun setClover(url: String) {
        cover.load(url)
    }

    fun setPlayListener(listener: MusicPlayerHelper.PlayListener?) {
        playListener = listener
    }

    fun resetListener() {
        playListener = null
    }

    fun playMusic(url: String, lifecycleOwner: LifecycleOwner) {
        // Removes the observer from the previous owner first, so an old screen's pause cannot stop
        // music started for a new one.
        owner?.lifecycle?.removeObserver(ownerObserver)
        owner = lifecycleOwner
        lifecycleOwner.lifecycle.addObserver(ownerObserver)
        MusicPlayerHelper.instance.play(url, helperListener)
    }

    fun stopMusic() {
        stopAnim()
        owner?.lifecycle?.removeObserver(ownerObserver)
        owner = null
        MusicPlayerHelper.instance.stopAudio()
    }

    fun startAnim() {
        // A second start while the bars are already moving is ignored, which keeps a single
        // animator.
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 600
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { a ->
                val f = a.animatedValue as Float
                // Each bar is offset a quarter cycle from the one before, and % 1 wraps the
                // fraction, so heights run from 0.3 to just under 1.0 of full; at f = 0.5 the bars
                // scale 0.65, 0.825, 0.3 and 0.475.
                bars.forEachIndexed { i, bar -> bar.scaleY = 0.3f + 0.7f * ((f + i * 0.25f) % 1f) }
            }
            start()
        }
    }

    fun stopAnim() {
        // cancel() ends the infinite repeat; the animator is dropped so the next startAnim builds
        // a fresh one.
        animator?.cancel()
        animator = null
        // Bars go back to full height when idle.
        bars.forEach { it.scaleY = 1f }
    }
}
