/*
 * Gates an action on the current user's verification status as a Factor in an action chain.
 * isValid reports whether the user may pass, and doAction shows a dialog and then stops the chain.
 */
package com.ralrofen.common.action

import android.content.Context
import com.ralrofen.common.dialog.ProfilePendingDialog
import com.ralrofen.common.dialog.VerifyFactorDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.action.ChainCallback
import com.ralrofen.libs.action.Factor

class VerifyFactor(val context: Context?) : Factor {

    // Approved and verified accounts, or gold members, pass without verification.
    override fun isValid(): Boolean {
        return UserManager.getInstance().user!!.accountApproved() && UserManager.getInstance().user!!.isVerified
                || UserManager.getInstance().user!!.isGold()
    }

    override fun doAction(callback: ChainCallback?) {
        // Without a context no dialog can be shown, so the chain continues instead of being
        // blocked.
        if (context == null) {
            callback?.onContinue()
            return
        }
        val user = UserManager.getInstance().user
        user!!.created
        // An unapproved account or a pending verification photo gets the pending-profile dialog
        // rather than the prompt to verify.
        if (UserManager.getInstance().user?.accountApproved() == false ||
            UserManager.getInstance().user?.isVerifyPhotoPending == true) {
            ProfilePendingDialog(context).show()
        } else {
            VerifyFactorDialog(context) {
                // Checked again when the dialog's callback runs, so the route follows the user's
                // state at that moment.
                if (UserManager.getInstance().user!!.isVerifyPhotoPending) {
                    go("/user/verifications")
                } else {
                    go("/user/verifyIdByRecordGuide")
                }
            }.show()
        }
        // Both branches reach this call, so the chain stops here after the dialog is shown.
        callback?.onInterrupt()
    }
}
