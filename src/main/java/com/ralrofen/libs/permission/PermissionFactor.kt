/*
 * Gates a chained action on runtime permissions: isValid checks every listed permission against
 * the host activity, and doAction adds a headless PermissionRequestFragment that asks for the
 * permissions that are missing. The fragment reports one boolean through its onResult lambda. That
 * lambda removes the fragment, then either continues the chain or takes the denial path. A
 * fragment host resolves to the activity it is attached to at the moment of each call.
 */
package com.ralrofen.libs.permission

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ralrofen.libs.action.ChainCallback
import com.ralrofen.libs.action.Factor

/**
 * A [Factor] that holds once all [permissions] are granted. When they are not, it asks the user
 * for them; if the user refuses, [onDenied] runs, the delayed action is dropped and, with
 * [finishIfNeed], the hosting activity is closed.
 */
class PermissionFactor private constructor(
    private val activityHost: FragmentActivity?,
    private val fragmentHost: Fragment?,
    private val permissions: MutableList<String>,
    private val onDenied: () -> Unit,
    private val finishIfNeed: Boolean
) : Factor {

    constructor(
        activity: FragmentActivity,
        permissions: MutableList<String>,
        onDenied: () -> Unit = {},
        finishIfNeed: Boolean = true
    ) : this(activity, null, permissions, onDenied, finishIfNeed)

    constructor(
        fragment: Fragment,
        permissions: MutableList<String>,
        onDenied: () -> Unit = {},
        finishIfNeed: Boolean = true
    ) : this(null, fragment, permissions, onDenied, finishIfNeed)

    /**
     * Resolved on each call rather than stored, so a fragment host that is not attached at that
     * moment gives null.
     */
    private fun hostActivity(): FragmentActivity? = activityHost ?: fragmentHost?.activity

    override fun isValid(): Boolean {
        // With no activity to check against this reports false rather than assume the permissions
        // are held; an empty permissions list gives true.
        val context: Context = hostActivity() ?: return false
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun doAction(callback: ChainCallback?) {
        val activity = hostActivity()
        // A missing or closing activity cannot show the system dialog, so the chain is interrupted
        // at once instead of waiting for an answer that would never come.
        if (activity == null || activity.isFinishing) {
            callback?.onInterrupt()
            return
        }
        val fm = activity.supportFragmentManager
        val requester = PermissionRequestFragment()
        // Set before the fragment is committed, because the fragment reads it in onCreate and
        // removes itself when it is null.
        requester.onResult = { granted ->
            requester.parentFragmentManager.beginTransaction().remove(requester).commitAllowingStateLoss()
            if (granted) {
                callback?.onContinue()
            } else {
                onDenied()
                callback?.onInterrupt()
                // Prefers the activity the fragment is attached to now, falling back to the one
                // captured when the request started.
                val current = requester.activity ?: activity
                if (finishIfNeed && !current.isFinishing) {
                    current.finish()
                }
            }
        }
        // The permissions travel in the arguments so the fragment can read them in onCreate; the
        // list is copied into an array at this moment.
        requester.arguments = Bundle().apply { putStringArray(KEY_PERMISSIONS, permissions.toTypedArray()) }
        fm.beginTransaction().add(requester, TAG_REQUESTER).commitAllowingStateLoss()
    }

    /** Headless fragment that asks for the permissions and reports whether all were granted. */
    class PermissionRequestFragment : Fragment() {

        internal var onResult: ((Boolean) -> Unit)? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val asked = arguments?.getStringArray(KEY_PERMISSIONS)
            if (asked.isNullOrEmpty() || onResult == null) {
                // Recreated after a process restart: nobody is waiting for the answer any more.
                parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
                return
            }
            // Retaining the instance keeps the onResult lambda across a configuration change,
            // since a lambda cannot be stored in the arguments bundle.
            @Suppress("DEPRECATION")
            retainInstance = true
            @Suppress("DEPRECATION")
            requestPermissions(asked, REQUEST_CODE)
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            @Suppress("DEPRECATION")
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            if (requestCode != REQUEST_CODE) return
            // An empty result array, which the system delivers when the request is interrupted,
            // counts as a refusal.
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            // Cleared before it runs, so a second delivery cannot continue or interrupt the chain
            // twice.
            val result = onResult
            onResult = null
            result?.invoke(granted)
        }
    }

    companion object {
        private const val KEY_PERMISSIONS = "permission_factor_permissions"
        private const val TAG_REQUESTER = "permission_factor_requester"
        private const val REQUEST_CODE = 0x5F1

        /** Opens this app's page in the system settings, where permissions can be granted. */
        @JvmStatic
        fun goToSettingAccessPermission(context: Context) {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null)
            )
            if (context !is android.app.Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
