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

    /** Set after a photo action so the next camera prompt is skipped once. */
    @JvmStatic
    var exemptionPermission: Boolean = false

    /**
     * Runs granted once the app may read the user's photos, asking for the permission first when
     * needed. Nothing runs when the user refuses.
     */
    @JvmStatic
    fun requestByPhoto(activity: android.app.Activity, granted: () -> Unit) = requestByPhoto(context = activity, granted = granted)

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

    /**
     * Asks for the permission to read the user's photos; [callback] hears whether it was granted.
     */
    @JvmStatic
    fun requestStorage(context: Context, callback: com.hjq.permissions.OnPermissionCallback) {
        val permission = if (Build.VERSION.SDK_INT >= 33) "android.permission.READ_MEDIA_IMAGES" else Manifest.permission.READ_EXTERNAL_STORAGE
        com.hjq.permissions.XXPermissions.with(context).permission(permission).request(callback)
    }

    /** As above, with the permissions [more] adds asked for in the same request. */
    @JvmStatic
    fun requestStorage(context: Context, more: MutableList<String>.() -> Unit, callback: com.hjq.permissions.OnPermissionCallback) {
        val permissions = mutableListOf(if (Build.VERSION.SDK_INT >= 33) "android.permission.READ_MEDIA_VIDEO" else Manifest.permission.READ_EXTERNAL_STORAGE)
        permissions.more()
        com.hjq.permissions.XXPermissions.with(context).permission(*permissions.toTypedArray()).request(callback)
    }

    /** Runs [granted] only when the app may already read the user's photos and videos. */
    @JvmStatic
    fun isGrantedStorage(context: Context, granted: () -> Unit) =
        isGranted(context, arrayOf(if (Build.VERSION.SDK_INT >= 33) "android.permission.READ_MEDIA_VIDEO" else Manifest.permission.READ_EXTERNAL_STORAGE)) { granted() }

    /**
     * Runs [granted] (with true) only when every one of [permissions] is granted already; asks for
     * nothing. "android.permission.NOTIFICATION_SERVICE" stands for the app's notifications being on.
     */
    @JvmStatic
    fun isGranted(context: Context, permissions: Array<String>, granted: (Boolean) -> Unit) {
        val all = permissions.all {
            if (it == NOTIFICATION_SERVICE) {
                androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled()
            } else {
                androidx.core.content.ContextCompat.checkSelfPermission(context, it) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
            }
        }
        if (all) granted(true)
    }

    /**
     * Makes sure the app's notifications are on: when they are off, opens the system page where the
     * user turns them on. [result] gets (whether they were on already, whether they are on now).
     */
    @JvmStatic
    fun requestNotification(context: Context, result: (Boolean, Boolean) -> Unit) {
        val enabled = androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!enabled) {
            val intent = android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(intent) }
        }
        result(enabled, androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled())
    }

    private const val NOTIFICATION_SERVICE = "android.permission.NOTIFICATION_SERVICE"

    private tailrec fun Context?.findActivity(): FragmentActivity? = when (this) {
        is FragmentActivity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
