package com.ralrofen.libs.extend

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.ralrofen.libs.BaseApplication

/**
 * Shows [message] as a short toast through the application context. Null or blank messages show
 * nothing. Safe to call off the main thread: the toast is posted to it.
 */
fun toast(message: CharSequence?) {
    if (message.isNullOrBlank()) return
    val show = { Toast.makeText(BaseApplication.gContext, message, Toast.LENGTH_SHORT).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) show() else Handler(Looper.getMainLooper()).post(show)
}
