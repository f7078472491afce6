package com.ralrofen.common.router

import android.app.Activity
import android.content.Context
import com.alibaba.android.arouter.facade.Postcard

/** Opens the route this string names, e.g. "/user/managePhoto".go(). */
fun String.go(context: Context? = null, param: (Postcard.() -> Unit)? = { }): Any = go(this, context, param = param)

/** Opens the route this string names for a result to [context] under [requestCode]. */
fun String.go(context: Activity, requestCode: Int, param: (Postcard.() -> Unit)? = { }): Any = go(this, context, requestCode, param = param)
