/*
 * Reads app-wide facts from the application context held by BaseApplication (debug flag, package
 * name, version name), asks ActivityStackManager whether the app is in the foreground, and opens
 * this app's notification settings page.
 */
package com.ralrofen.libs.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseApplication

object AppUtil {

    /** Whether the app is a debuggable build. */
    val isDebug: Boolean
        /**
         * The JVM name keeps the property getter from clashing with the isDebug() function, which
         * would otherwise compile to the same Java method.
         */
        @JvmName("isDebugProperty")
        get() = isDebug()

    /**
     * Returns false before the application context is initialised instead of touching gContext.
     */
    @JvmStatic
    fun isDebug(): Boolean =
        BaseApplication.mAppContextIsInit() &&
            (BaseApplication.gContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** Whether one of the app's screens is currently visible. */
    @JvmStatic
    fun isAppOnForeground(): Boolean = ActivityStackManager.getInstance().isForeground()

    @JvmStatic
    fun getPackageName(): String = BaseApplication.gContext.packageName

    val versionName: String
        @JvmName("versionNameProperty")
        get() = getVersionName()

    @JvmStatic
    fun getVersionName(): String {
        val context = BaseApplication.gContext
        return try {
            // A missing package or a null versionName both give an empty string.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /** Opens the system page with this app's notification settings. */
    @JvmStatic
    fun openNotificationSetting(context: Context) {
        // From API 26 the per-app notification page exists; older versions open the app details
        // page instead.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        }
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is android.app.Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Some systems have no notification settings page; fall back to the app details page.
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
