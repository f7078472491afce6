/*
 * Shows a confirmation dialog built from dialog_old_verify_factor. Both buttons cancel it, and
 * only the verify button then runs the optional callback.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class VerifyFactorOldDialog(
    context: Context,
    private val verifyClick: (() -> Unit)? = null
) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val cancelBtn: TextView by bind(this, R.id.tv_cancel)
    private val verifyBtn: Button by bind(this, R.id.verifyBtn)
    init {
        setContentView(R.layout.dialog_old_verify_factor)
        cancelBtn.click {
            cancel()
        }
        verifyBtn.click {
            // The dialog is cancelled before the callback runs. When no callback was passed, the
            // button only closes the dialog.
            cancel()
            verifyClick?.invoke()
        }
    }
}
