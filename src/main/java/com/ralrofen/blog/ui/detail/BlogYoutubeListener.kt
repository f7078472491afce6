/*
 * Cues a single video in an embedded YouTube player and keeps an overlay view visible only while
 * that video is cued and not yet playing. When the player is ready, the listener stores it in the
 * shared reference so its owner can control it later, then cues the video from the start. Every
 * other player state hides the overlay.
 */
package com.ralrofen.blog.ui.detail

import android.view.View
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import kotlin.jvm.internal.Ref

class BlogYoutubeListener(
    private val mYouTubePlayer: Ref.ObjectRef<YouTubePlayer?>,
    private val videoId: String,
    private val overlayView: View,
) : AbstractYouTubePlayerListener() {

    override fun onReady(youTubePlayer: YouTubePlayer) {
        super.onReady(youTubePlayer)
        mYouTubePlayer.element = youTubePlayer
        youTubePlayer.cueVideo(videoId, 0f)
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
        when (state) {
            PlayerConstants.PlayerState.VIDEO_CUED -> overlayView.visibility = View.VISIBLE
            else -> overlayView.visibility = View.GONE
        }
    }

}
