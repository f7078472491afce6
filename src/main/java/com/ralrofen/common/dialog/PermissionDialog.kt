/*
 * Shows a two-button CustomAlertDialog. The right button opens the system app-details settings
 * screen for this package, where the user can grant the permission again.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

/** Explains a permission the user turned down and offers the app's system settings. */
object PermissionDialog {

    /**
     * JvmStatic lets Java callers write PermissionDialog.showMicrophoneDialog(context) without
     * going through INSTANCE.
     */
    @JvmStatic
    fun showMicrophoneDialog(context: Context) {
        // The settings action needs a "package:<name>" URI to pick the app. NEW_TASK lets it start
        // from a non-Activity context. The left button is given no action here.
        CustomAlertDialog(
            context,
            content = string(R.string.permission_dialog_microphone),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = string(R.string.permission_dialog_settings),
            rightAction = {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            },
        ).show()
    }
}
