/*
 * Shows the token-expired alert with title, content and one action button built from string
 * resources; tapping outside does not cancel it, and the button runs AgoraTokenExpiredSignOut.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

internal class AgoraTokenExpiredDialog(private val activity: MainActivity) :()->Unit{
        override fun invoke() {
            // Dialogs must be built on the UI thread, so invoke can be called from a background
            // callback.
            activity.runOnUiThread {
                CustomAlertDialog(
                    activity,
                    string(R.string.token_expired_title),
                    string(R.string.token_expired_content),
                    contentColor = R.color.text_theme,
                    rightText = string(R.string.token_expired_action),
                    canceledOutSide = false,
                    rightAction = AgoraTokenExpiredSignOut
                )
            }
        }
}
