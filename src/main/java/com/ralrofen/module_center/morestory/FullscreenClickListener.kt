package com.ralrofen.module_center.morestory

import android.view.View
import com.ralrofen.common.widget.MasonGSYVideoPlayer

internal class FullscreenClickListener(
    private val target: MasonGSYVideoPlayer
) : (View) -> Unit {

    override fun invoke(clickView: View) {
        // Uses the player's own context, not the clicked view's.
        target.startWindowFullscreen(target.context, true, true)

    }
}
