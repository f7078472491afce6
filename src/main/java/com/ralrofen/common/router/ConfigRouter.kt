package com.ralrofen.common.router

/** Route paths named by configuration rather than by a screen. */
object ConfigRouter {
    /** Where a user completes the profile (the profile editor). */
    const val PATH_UPDATE_USER_INFO_FIRST = "/user/editProfile"
}
