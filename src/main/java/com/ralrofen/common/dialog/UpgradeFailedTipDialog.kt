package com.ralrofen.common.dialog

import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

/** Tells the user that upgrading is not available on this install (payments disabled). */
class UpgradeFailedTipDialog(private val context: Context) {
    fun show() = CustomAlertDialog(
        context,
        title = string(R.string.main_upgrade_failed_title),
        content = string(R.string.main_upgrade_failed_content),
        rightText = string(R.string.main_ok)
    ).show()
}
