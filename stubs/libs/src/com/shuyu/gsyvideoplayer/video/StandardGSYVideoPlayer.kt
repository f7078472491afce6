package com.shuyu.gsyvideoplayer.video

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener

/**
 * Stand-in for GSYVideoPlayer's standard player: an Android VideoView with a cover image above it
 * (hidden once playback starts) and a full-screen button.
 */
open class StandardGSYVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    protected val videoView = VideoView(context)
    protected val coverView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val fullscreenButton: ImageView = ImageView(context)
    val titleTextView: TextView = TextView(context)
    val backButton: ImageView = ImageView(context)

    /** The list tag and position this player plays for; the manager takes them when it starts. */
    var playTag: String = ""
    var playPosition: Int = -1
    private var progressListener: GSYVideoProgressListener? = null

    /** Reports progress (percent of the duration) once a second while playing, as long as a listener is set. */
    private val progressTick: Runnable = object : Runnable {
        override fun run() {
            val listener = progressListener ?: return
            val duration = videoView.duration.toLong()
            if (videoView.isPlaying && duration > 0) {
                val position = videoView.currentPosition.toLong()
                listener.onProgress(position * 100 / duration, videoView.bufferPercentage.toLong(), position, duration)
            }
            if (this@StandardGSYVideoPlayer in GSYVideoManager.players) postDelayed(this, 1000)
        }
    }

    var isLooping: Boolean = false
    var url: String? = null
        private set
    var title: String = ""
        private set
    private var pausedAt = -1
    private var callBack: GSYSampleCallBack? = null

    /** True while shown full screen (see [startWindowFullscreen]). */
    var isFullscreen: Boolean = false
        private set

    /** The same, by the name GSYVideoPlayer gives it. */
    val isIfCurrentIsFullscreen: Boolean get() = isFullscreen

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(coverView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(fullscreenButton, LayoutParams(48.px, 48.px, Gravity.END or Gravity.BOTTOM))
        videoView.setOnPreparedListener { it.isLooping = isLooping; callBack?.onPrepared(url) }
        videoView.setOnInfoListener { _, _, _ -> coverView.visibility = View.GONE; false }
    }

    init {
        addView(titleTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        addView(backButton, LayoutParams(48.px, 48.px, Gravity.START or Gravity.TOP))
    }

    fun setGSYVideoProgressListener(listener: GSYVideoProgressListener?) {
        progressListener = listener
    }

    private val Int.px get() = (this * resources.displayMetrics.density).toInt()

    /** Sets the address to play; returns false when it is empty. */
    open fun setUp(url: String?, cacheWithPlay: Boolean, title: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        this.url = url
        this.title = title.orEmpty()
        return true
    }

    fun setVideoAllCallBack(callBack: GSYSampleCallBack?) {
        this.callBack = callBack
    }

    /** Plays full screen: here the same player, marked full screen and started. */
    open fun startWindowFullscreen(context: Context, actionBar: Boolean, statusBar: Boolean): StandardGSYVideoPlayer {
        isFullscreen = true
        startPlayLogic()
        return this
    }

    open fun startPlayLogic() {
        val address = url ?: return
        callBack?.onClickStartIcon(address)
        GSYVideoManager.players += this
        GSYVideoManager.instance().setPlayTag(playTag)
        GSYVideoManager.instance().setPlayPosition(playPosition)
        callBack?.onStartPrepared(address)
        removeCallbacks(progressTick)
        post(progressTick)
        videoView.setVideoURI(Uri.parse(address))
        videoView.start()
    }

    open fun onVideoPause() {
        if (videoView.isPlaying) {
            pausedAt = videoView.currentPosition
            videoView.pause()
        }
    }

    open fun onVideoResume(seek: Boolean = true) {
        if (pausedAt >= 0) {
            if (seek) videoView.seekTo(pausedAt)
            videoView.start()
            pausedAt = -1
        }
    }

    open fun release() {
        videoView.stopPlayback()
        GSYVideoManager.players -= this
        removeCallbacks(progressTick)
    }

    val isInPlayingState: Boolean get() = videoView.isPlaying
}
