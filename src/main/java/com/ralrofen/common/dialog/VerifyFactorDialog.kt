package com.ralrofen.common.dialog

import android.content.Context

/** Asks the user to verify before the action; "verify" runs [verifyClick]. */
class VerifyFactorDialog(private val context: Context, private val verifyClick: (() -> Unit)? = null) {
    fun show() = VerifyFactorOldDialog(context, verifyClick).show()
}
