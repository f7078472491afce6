package com.hjq.permissions

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Stand-in for XXPermissions: asks the system for the permissions the app does not hold yet (its
 * prompt), then reports which of the asked permissions the app holds.
 */
class XXPermissions private constructor(private val context: Context) {

    private val asked = mutableListOf<String>()

    fun permission(vararg permissions: String): XXPermissions = apply { asked += permissions }

    fun request(callback: OnPermissionCallback) {
        val missing = asked.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        var host = context
        while (host !is FragmentActivity && host is ContextWrapper) host = host.baseContext
        if (missing.isEmpty() || host !is FragmentActivity) return answer(callback)
        val asker = Asker().apply { permissions = missing.toTypedArray(); onAnswer = { answer(callback) } }
        host.supportFragmentManager.beginTransaction().add(asker, null).commitAllowingStateLoss()
    }

    private fun answer(callback: OnPermissionCallback) {
        val granted = asked.filter { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        val denied = asked - granted.toSet()
        if (granted.isNotEmpty()) callback.onGranted(granted.toMutableList(), denied.isEmpty())
        // doNotAskAgain is always false here, whereas XXPermissions reports true for permissions
        // the user has denied permanently.
        if (denied.isNotEmpty()) callback.onDenied(denied.toMutableList(), false)
    }

    /** Headless fragment that shows the system's prompt and hands on its answer. */
    class Asker : Fragment() {
        internal var permissions: Array<String> = emptyArray()
        internal var onAnswer: (() -> Unit)? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            @Suppress("DEPRECATION")
            if (onAnswer == null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss() else requestPermissions(permissions, 1)
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            onAnswer?.invoke()
            onAnswer = null
        }
    }

    companion object {
        @JvmStatic
        fun with(context: Context): XXPermissions = XXPermissions(context)

        /** Opens the app's page in the system settings, where [permissions] can be granted. */
        @JvmStatic
        fun startPermissionActivity(context: Context, permissions: List<String>) {
            // The permissions list is ignored and the app's details page always opens, whereas
            // XXPermissions picks a settings page that suits the permissions asked for.
            val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(android.net.Uri.fromParts("package", context.packageName, null))
            if (context !is android.app.Activity) intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(intent) }
        }
    }
}
