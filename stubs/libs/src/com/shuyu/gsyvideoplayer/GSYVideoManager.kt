package com.shuyu.gsyvideoplayer

import android.content.Context
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * Stand-in for GSYVideoPlayer's manager: keeps the players that are set up, so they can be paused,
 * resumed and released together.
 */
class GSYVideoManager private constructor() {
    var playPosition: Int = -1
        private set
    var playTag: String = ""
        private set

    fun setPlayPosition(position: Int) { playPosition = position }
    fun setPlayTag(tag: String) { playTag = tag }

    companion object {
        private val manager = GSYVideoManager()
        internal val players = LinkedHashSet<StandardGSYVideoPlayer>()

        @JvmStatic
        fun instance(): GSYVideoManager = manager

        /** The stand-in has no window full-screen mode, so there is nothing to leave. */
        @JvmStatic
        fun backFromWindowFull(context: Context?): Boolean = false

        @JvmStatic
        fun onPause() = players.toList().forEach { it.onVideoPause() }

        @JvmStatic
        fun onResume(seek: Boolean = true) = players.toList().forEach { it.onVideoResume(seek) }

        @JvmStatic
        fun releaseAllVideos() {
            players.toList().forEach { it.release() }
            players.clear()
            manager.playPosition = -1
            manager.playTag = ""
        }
    }
}
