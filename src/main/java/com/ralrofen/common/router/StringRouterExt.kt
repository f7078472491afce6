package com.ralrofen.common.router

import android.content.Context
import com.alibaba.android.arouter.facade.Postcard

/** Opens the route this string names, e.g. "/user/managePhoto".go(). */
fun String.go(context: Context? = null, param: (Postcard.() -> Unit)? = { }): Any = go(this, context, param = param)
