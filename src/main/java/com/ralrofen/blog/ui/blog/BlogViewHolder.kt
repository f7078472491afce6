/*
 * View holder that attaches a YouTube player to a row and remembers which video to show. The
 * player can become ready before or after cueVideo is called, so the id is stored and cued by
 * whichever of the two runs last. An overlay is visible only while a video is cued, and tapping it
 * starts playback. A pause of the given lifecycle pauses playback.
 */
package com.ralrofen.blog.ui.blog

import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.libs.extend.click
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class BlogViewHolder(view: View, playerView: YouTubePlayerView, lifecycle: Lifecycle) : BaseViewHolder(view) {
    private var mYouTubePlayer: YouTubePlayer? = null
    /**
     * Last id passed to cueVideo. onReady reads it so that a video requested before the player
     * existed still gets cued.
     */
    private var currentVideoId: String? = null

    init {
        val overlayView = itemView.findViewById<View>(R.id.overlay_view)
        playerView.let {
            it.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    mYouTubePlayer = youTubePlayer
                    currentVideoId?.let {
                        youTubePlayer.cueVideo(it, 0f)
                    }
                }

                override fun onStateChange(
                    youTubePlayer: YouTubePlayer,
                    state: PlayerConstants.PlayerState,
                ) {
                    // The overlay covers the player only in the cued state; every other state,
                    // including playing and paused, hides it.
                    when (state) {
                        PlayerConstants.PlayerState.VIDEO_CUED ->
                            overlayView.visibility = View.VISIBLE

                        else ->
                            overlayView.visibility = View.GONE
                    }
                }
            })
        }
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                super.onPause(owner)
                mYouTubePlayer?.pause()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)
                lifecycle.removeObserver(this)
            }
        })
        overlayView.click {
            mYouTubePlayer?.play()
        }
    }

    fun cueVideo(videoId: String) {
        currentVideoId = videoId
        // Does nothing until onReady has set the player; the stored id covers that case.
        mYouTubePlayer?.cueVideo(videoId, 0f)
    }
}
