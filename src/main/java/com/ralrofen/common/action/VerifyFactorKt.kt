/*
 * Runs an action directly, or, when the must_verify_action boolean resource is true, through a
 * delayed-action chain that first checks VerifyFactor with this context.
 */
package com.ralrofen.common.action

import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.boolean

fun Context?.needVerify(action: () -> Unit) {
    if (R.bool.must_verify_action.boolean()) {
        DelayAction.getInstance()
            .addFactor(VerifyFactor(this))
            .setAction {
                action()
            }
            .execute()
    } else {
        action()
    }
}

/** The same check, with the context passed in. */
@JvmName("needVerifyFor")
fun needVerify(context: Context?, action: () -> Unit) = context.needVerify(action)
