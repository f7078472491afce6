package com.ralrofen.common.action

import android.content.Context

/**
 * The verification step before a wink from a chat: the same check as [VerifyFactor];
 * [skipPending] lets an account whose verification photo is still pending wink meanwhile.
 */
class WinkForVerifyFactor(
    private val context: Context?,
    private val skipPending: Boolean,
    private val action: () -> Unit,
) : com.ralrofen.libs.action.Factor by VerifyFactor(context) {

    override fun isValid(): Boolean {
        val user = com.ralrofen.common.manager.UserManager.getInstance().user ?: return false
        return VerifyFactor(context).isValid() || skipPending && user.isVerifyPhotoPending
    }
}
