package com.ralrofen.user.dialog

import android.app.Activity
import android.text.SpannableString
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.string

/**
 * Reminds a member whose auto-renew is off that the membership ends. With a week or less left
 * (belowSevenDays) the negative button stops the reminder for good and showing it records today;
 * with more left (aboveSevenDays) the text is the spannable one and closing it stops that reminder.
 * The positive button runs onContinue.
 */
class PaymentRenewDialog(
    activity: Activity,
    msg: String,
    belowSevenDays: Boolean,
    aboveSevenDays: Boolean,
    spannable: SpannableString,
    onContinue: () -> Unit
) : CustomAlertDialog2(activity, {
    title = string(R.string.payment_renew_title)
    content = if (aboveSevenDays && spannable.isNotEmpty()) spannable.toString() else msg
    positiveButton = ActionButton(string(R.string.payment_renew_continue), click = { onContinue() })
    negativeButton = ActionButton(string(R.string.payment_renew_not_remind), click = {
        if (belowSevenDays) {
            SharedPreferenceUtil.put("KEY_SHOW_RENEW_PAYMENT_DIALOG_BELOW_7_DAY_NOT_REMIND", true)
        } else {
            SharedPreferenceUtil.put("KEY_SHOW_RENEW_PAYMENT_DIALOG_ABOVE_7_DAY", false)
        }
    })
}) {
    private val belowSeven = belowSevenDays

    override fun show() {
        super.show()
        if (belowSeven) {
            SharedPreferenceUtil.put(
                "KEY_SHOW_RENEW_PAYMENT_DIALOG_BELOW_7_DAY_TIME",
                DateUtils.timeStampToString(System.currentTimeMillis())
            )
        }
    }
}
