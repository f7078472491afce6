package com.ralrofen.common.extend

import android.widget.ImageView

/** The show-off screens' names: [path] with [option], [defaultId] while loading, [errorId] on failure; [isFullRound] / [isAvatar] crop to a circle. */
fun ImageView.load(path: Any?, option: String?, isBlur: Boolean, defaultId: Int, errorId: Int, isFullRound: Boolean = false, isAvatar: Boolean = false) =
    load(path = path, option = option, isBlur = isBlur, placeholder = defaultId, error = errorId, isCircle = isFullRound || isAvatar)

/** [String.support2AppName] of [name]. */
fun support2AppName(name: String): String = name.support2AppName()
