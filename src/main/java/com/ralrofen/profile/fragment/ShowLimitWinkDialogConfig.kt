/*
 * Fills a CustomAlertDialog2 for unverified users whose wink is limited: the title and text
 * explain the limit, the positive button leads to ID verification and the negative one to
 * upgrading.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.libs.extend.string

/**
 * 未验证用户眨眼受限提示框配置：验证身份或升级
 */
object ShowLimitWinkDialogConfig : (CustomAlertDialog2) -> Unit {
    override fun invoke(dialog: CustomAlertDialog2) {
        dialog.title = string(com.ralrofen.common.R.string.title_profile_still_unverified)
        dialog.content = string(com.ralrofen.common.R.string.gold_and_verify_wink_tip)

        dialog.positiveButton = CustomAlertDialog2.ActionButton(
            string(com.ralrofen.common.R.string.verify),
            click = VerifyIdClickHandler
        )

        // The upgrade choice sits in the negative slot but is styled filled and outlined.
        dialog.negativeButton = CustomAlertDialog2.ActionButton(
            string(com.ralrofen.common.R.string.label_upgrade_now),
            click = UpgradeClickHandler,
            fillColor = true,
            outline = true
        )
    }
}
