package com.ralrofen.common.dialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ralrofen.common.R

/**
 * Asks the user to rate the app; "rate" opens the app's store page. hasGold words it for a match
 * with a premium or verified member.
 */
class RateUsDialog(private val context: Context, private val hasGold: Boolean = false) {

    fun show() {
        CustomAlertDialog(
            context,
            title = context.getString(R.string.rate_us_title),
            content = context.getString(if (hasGold) R.string.rate_us_content_gold else R.string.rate_us_content),
            rightText = context.getString(R.string.rate_us_rate),
            leftText = context.getString(R.string.rate_us_later),
            rightAction = {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        ).show()
    }

    companion object {
        /** The user gave feedback from the rate prompt: it is not offered again. */
        fun neverShow() = com.ralrofen.common.util.SharedPreferenceUtil.put("KEY_RATE_US_NEVER_SHOW", true)

        /** The rate prompt waits [days] days before it may show again. */
        fun showAfterXDays(days: Int) = com.ralrofen.common.util.SharedPreferenceUtil.put(
            "KEY_RATE_US_SHOW_AFTER", System.currentTimeMillis() + days * com.ralrofen.common.util.DateUtils.ONE_DAY_TIME)
    }
}
