package com.ralrofen.common.router

import android.content.Context
import android.net.Uri

/** Routes written as strings: a route path with its string extras as query parameters. */
object Routes {
    object Profile {
        /** Another user's profile page. */
        fun getOtherProfileRoute(userId: String): String =
            Uri.parse("/profile/userProfile").buildUpon()
                .appendQueryParameter("profile_user_id", userId)
                .appendQueryParameter("Page_from", "blog")
                .build().toString()
    }
}

/** Opens [route] (see [Routes]): its path, with each query parameter as a string extra. */
fun Context.jump(route: String): Any {
    val uri = Uri.parse(route)
    return go(uri.path ?: route, this, param = {
        uri.queryParameterNames.forEach { name -> withString(name, uri.getQueryParameter(name)) }
    })
}
