package com.ralrofen.profile

import com.ralrofen.common.data.entity.UserEntity

/** What the profile page tells the screen hosting it. */
interface ProfileTopViewCallback {
    /** The profile content scrolled by [dx], [dy]. */
    fun onProfileContentScroll(dx: Int, dy: Int)

    /** The top photo list settled on [position]; [isPet] when that photo is a pet photo. */
    fun onTopPhotoScroll(position: Int, isPet: Boolean)

    /** A profile was (re)loaded; null when there is none. */
    fun onNewRequestUser(user: UserEntity?)
}
