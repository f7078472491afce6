package com.ralrofen.common.router

import android.app.Activity
import android.content.Context
import com.alibaba.android.arouter.facade.Postcard

/** [go] with the extras added by [consumer] (which gets the postcard as its argument); with a [requestCode], for a result to [context]. */
fun go(path: String, context: Context?, requestCode: Int?, consumer: ((Postcard) -> Unit)?): Any =
    if (requestCode != null && context is Activity) go(path, context, requestCode, param = { consumer?.invoke(this) })
    else go(path, context, param = { consumer?.invoke(this) })
