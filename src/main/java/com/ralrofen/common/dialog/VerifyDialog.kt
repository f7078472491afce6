package com.ralrofen.common.dialog

import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.manager.showedToday
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.string

/**
 * Before I like or wink at a verified user while my own photo is not verified, suggests verifying
 * (verified members answer verified profiles more often). Offered at most once a day.
 */
object VerifyDialog {

    private const val KEY_SHOWED = "KEY_VERIFY_DIALOG_SHOWED(user_id)"

    /** Shows the suggestion if it is due for [target]; true when it was shown. */
    fun shouldShow(context: Context, target: ListUserEntity?): Boolean {
        val me = UserManager.getInstance().user ?: return false
        if (target == null || !target.isVerified || me.isVerified || me.isVerifyPhotoPending) return false
        if (showedToday(KEY_SHOWED)) return false
        showedToday(KEY_SHOWED, true)
        CustomAlertDialog(
            context,
            content = context.getString(R.string.spark2_verify_suggest, target.username),
            rightText = R.string.verify_now.string(),
            leftText = R.string.maybe_later.string(),
            uppercaseContent = false,
            isContentAllCaps = false,
            rightAction = { go("/user/verifications", context) },
            leftAction = { }
        ).show()
        return true
    }
}
