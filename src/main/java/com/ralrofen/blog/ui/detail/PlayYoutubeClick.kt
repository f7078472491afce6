package com.ralrofen.blog.ui.detail

import android.view.View
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import kotlin.jvm.internal.Ref

class PlayYoutubeClick(
    private val mYouTubePlayer: Ref.ObjectRef<YouTubePlayer?>,
) : (View) -> Unit {
    override fun invoke(p1: View) {
        // Does nothing until onReady has stored the player in the ref.
        mYouTubePlayer.element?.play()
    }
}
