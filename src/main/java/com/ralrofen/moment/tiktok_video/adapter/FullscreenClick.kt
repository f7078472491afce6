/*
 * Click handler that puts the given player into window fullscreen, using the context of the
 * holder's item view.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.view.View
import com.ralrofen.moment.tiktok_video.widget.TiktokVideoPlayer

internal class FullscreenClick(
    private val player: TiktokVideoPlayer,
    private val holder: TiktokVideoAdapterHolder
) : (View) -> Unit {
    override fun invoke(view: View) {
        player.startWindowFullscreen(holder.itemView.context, true, true)
    }
}
