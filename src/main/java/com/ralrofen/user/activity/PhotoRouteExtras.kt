/*
 * Copies the four string extras keyed "verify_key", "gesture_pic", "your email" and
 * "disable_verify" from the activity's launch intent onto a router Postcard, for use as a route
 * call's block.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.Postcard

class PhotoRouteExtras(private val activity: VerifyIdActivity) : (Postcard) -> Unit {

    /**
     * A missing extra is passed on as a null string.
     */
    override fun invoke(withGo: Postcard) {
        withGo.withString("verify_key", activity.intent.getStringExtra("verify_key"))
        withGo.withString("gesture_pic", activity.intent.getStringExtra("gesture_pic"))
        withGo.withString("your email", activity.intent.getStringExtra("your email"))
        withGo.withString("disable_verify", activity.intent.getStringExtra("disable_verify"))
    }
}
