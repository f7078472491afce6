/*
 * Provides Context and String helpers. The first checks whether a context is still usable,
 * unwrapping wrappers down to their Activity. The second exits the app by clearing the activity
 * stack. The third tests for non-empty digits.
 */
package com.ralrofen.common.extend

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.text.TextUtils

import androidx.fragment.app.FragmentActivity

import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseApplication

import kotlin.system.exitProcess

val Context?.isAvailable: Boolean
    get() {
        if (this == null) return false
        // Application contexts and calls off the main thread skip the Activity checks and only
        // report whether the app context was initialized.
        if (this is Application || Looper.myLooper() != Looper.getMainLooper()) {
            return BaseApplication.mAppContextIsInit()
        }
        //防止上下文被销毁但是任然被引用
        when (this) {
            is FragmentActivity -> {
                return !this.isDestroyed
            }

            is Activity -> {
                return !isDestroyed && !isFinishing
            }

            is ContextWrapper -> {
                // Recurses into the wrapped base context; when that has no application context,
                // falls back to this wrapper's own.
                return if (this.baseContext.applicationContext != null) {
                    this.baseContext.isAvailable
                } else this.applicationContext != null

            }
        }
        // Contexts that are not wrappers are treated as unavailable.
        return false
    }

fun Context.appExit(isSystemExit: Boolean = false) {
    ActivityStackManager.getInstance().clearTask()
    // Without the flag, only the activity stack is cleared and the process keeps running.
    if (isSystemExit) {
        exitProcess(0)
    }
}

/**
 * TextUtils.isDigitsOnly returns true for an empty string, so emptiness is rejected separately.
 */
fun String.myIsDigitsOnly(): Boolean = TextUtils.isDigitsOnly(this) && this.isNotEmpty()
