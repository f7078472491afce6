/*
 * Routes a contact-us tap: with no verify key it opens general feedback with a preset topic;
 * otherwise it opens suspend feedback and forwards open_from and two intent extras.
 */
package com.ralrofen.user.activity

import android.text.TextUtils
import com.ralrofen.common.router.go

internal class ContactUsClick(private val activity: VerifyIdByVideoGuideActivity) : () -> Unit {

    override fun invoke() {
        if (TextUtils.isEmpty(activity.verifyKey)) {
            go("/setting/feedback") {
                withLong("key_default_topic", 16)
            }
        } else {
            go("/setting/suspend_feedback") {
                withString("open_from", activity.openFrom)
                withString("your email", activity.intent.getStringExtra("your email"))
                withString("disable_verify", activity.intent.getStringExtra("disable_verify"))
            }
        }
    }
}
