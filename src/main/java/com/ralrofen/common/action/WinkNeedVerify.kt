package com.ralrofen.common.action

import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.boolean

/** Runs [action] for a wink once the verification the app asks for (must_verify_action) passes. */
fun winkNeedVerify(context: Context?, skipPending: Boolean = false, action: () -> Unit) {
    if (context != null && R.bool.must_verify_action.boolean()) {
        DelayAction.getInstance()
            .addFactor(WinkForVerifyFactor(context, skipPending, action))
            .setAction { action() }
            .execute()
    } else {
        action()
    }
}
