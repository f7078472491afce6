package com.ralrofen.module_center.joke

import android.view.View
import com.ralrofen.common.widget.MasonGSYVideoPlayer

/**
 * @desc 初始化全屏按钮点击事件
 */
class InitMomentVideoClickAction(private val player: MasonGSYVideoPlayer) : (View) -> Unit {
    override fun invoke(it: View) {
        // The clicked view is ignored. Fullscreen always opens on the player's own context.
        player.startWindowFullscreen(player.context, true, true)
    }
}
