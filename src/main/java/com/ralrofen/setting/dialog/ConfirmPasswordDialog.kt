/*
 * Builds a plain dialog from its layout and replaces the title and button texts only when the
 * given strings are not empty. OK closes the dialog and then hands on the password. The cancel
 * button goes through the dialog's cancel path, so onCancel runs.
 */
package com.ralrofen.setting.dialog

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

/**
 * Asks for the account password; [confirm] gets what was typed (nothing happens while it is
 * empty). [onCancel] runs when the dialog is cancelled.
 */
class ConfirmPasswordDialog(
    context: Context,
    private val confirm: (String) -> Unit,
    title: String = "",
    confirmText: String = "",
    cancelText: String = "",
    private val onCancel: (() -> Unit)? = null
) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_confirm_password)
        // Makes the window as wide as the screen and as tall as its content. This is set after
        // setContentView.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val etPassword = findViewById<EditText>(R.id.etConfirmPassword)
        if (title.isNotEmpty()) findViewById<TextView>(R.id.tvConfirmPasswordTitle).text = title
        val ok = findViewById<TextView>(R.id.tvConfirmPasswordOk)
        val cancel = findViewById<TextView>(R.id.tvConfirmPasswordCancel)
        if (confirmText.isNotEmpty()) ok.text = confirmText
        if (cancelText.isNotEmpty()) cancel.text = cancelText
        ok.click {
            val password = etPassword.text.toString()
            if (password.isNotEmpty()) {
                // Dismissing is not cancelling, so onCancel does not run after a password is
                // confirmed. The dialog closes before confirm runs.
                dismiss()
                confirm(password)
            }
        }
        cancel.click { cancel() }
        // Runs for the cancel button, and also for back or an outside tap whenever those cancel
        // the dialog.
        setOnCancelListener { onCancel?.invoke() }
    }
}
