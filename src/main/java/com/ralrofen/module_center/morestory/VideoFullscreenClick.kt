package com.ralrofen.module_center.morestory

import android.view.View

import com.ralrofen.common.widget.MasonGSYVideoPlayer

class VideoFullscreenClick(private val player: MasonGSYVideoPlayer) : (View) -> Unit {
    override fun invoke(it: View) {
        // Enters fullscreen with the player's own context; both flags passed true.
        player.startWindowFullscreen(player.context, true, true)
    }
}
