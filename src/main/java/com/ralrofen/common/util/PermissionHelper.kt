package com.ralrofen.common.util

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.ralrofen.libs.action.ChainCallback
import com.ralrofen.libs.permission.PermissionFactor

/**
 * Runtime permission requests used before picking photos.
 */
object PermissionHelper {

    /**
     * Runs granted once the app may read the user's photos, asking for the permission first when
     * needed. Nothing runs when the user refuses.
     */
    @JvmStatic
    fun requestByPhoto(context: Context?, granted: () -> Unit) {
        val activity = context.findActivity() ?: return
        val permission = if (Build.VERSION.SDK_INT >= 33) {
            "android.permission.READ_MEDIA_IMAGES"
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        val factor = PermissionFactor(activity, mutableListOf(permission), finishIfNeed = false)
        if (factor.isValid()) {
            granted()
            return
        }
        factor.doAction(object : ChainCallback {
            override fun onContinue() = granted()
            override fun onInterrupt() {}
        })
    }

    private tailrec fun Context?.findActivity(): FragmentActivity? = when (this) {
        is FragmentActivity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
