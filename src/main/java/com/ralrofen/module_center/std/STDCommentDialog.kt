/*
 * Full-screen dialog for writing a comment, with an anonymity toggle that starts selected. The
 * save button is enabled only while the trimmed input is non-empty. Saving closes the dialog and
 * then passes the trimmed text and the toggle state to the constructor callback. Closing through
 * dismiss asks for confirmation when unsaved text exists, while saving skips that prompt.
 */
package com.ralrofen.module_center.std

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.module_center.R

//评论弹窗
class STDCommentDialog(context: Context, private val callback: (String, Boolean) -> Unit) :
    Dialog(context, com.ralrofen.libs.R.style.fullscreen_dialog) {

    private val stdCommentInput: EditText by bind(R.id.stdCommentInput)
    private val submitAnonymously: ImageView by bind(R.id.submitAnonymously)
    private val submitAnonymouslyTip: TextView by bind(R.id.submitAnonymouslyTip)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val saveBtn: TextView by bind(R.id.saveBtn)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_dialog_std_comment)
        stdCommentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Re-evaluated after every edit so the button follows the text; whitespace-only input
            // counts as empty.
            override fun afterTextChanged(s: Editable?) {
                bindSubmitStatus()
            }
        })
        ivBack.click { dismiss() }
        saveBtn.click {
            // Passing false bypasses the leave confirmation and closes directly, so the callback
            // runs after the dialog has already been dismissed.
            showBackDialog(false)
            callback(stdCommentInput.text.toString().trim(), submitAnonymously.isSelected)
        }
        saveBtn.isEnabled = false
        submitAnonymously.isSelected = true
        // Tapping either the icon or its tip text flips the same selected flag that is read at
        // save time.
        listOf(submitAnonymously, submitAnonymouslyTip).clicks {
            submitAnonymously.isSelected = !submitAnonymously.isSelected
        }

    }

    private fun bindSubmitStatus() {
        if (stdCommentInput.text.trim().isNotEmpty()) {
            saveBtn.isEnabled = true
            saveBtn.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
        } else {
            saveBtn.isEnabled = false
            saveBtn.setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
        }
    }

    /**
     * isBack true is the close path, and only then, with non-empty text, is the prompt shown. Keep
     * editing leaves the dialog open; leave calls the base dismiss, because calling this class's
     * dismiss would show the prompt again.
     */
    private fun showBackDialog(isBack: Boolean) {
        if (stdCommentInput.text.trim().isNotEmpty() && isBack) {
            CustomAlertDialog(
                context,
                string(R.string.label_cancel_std_comment_title),
                string(R.string.label_cancel_std_comment_content),
                "KEEP EDITING",
                "LEAVE",
                cancelAction = {

                },
                confirmAction = {
                    super.dismiss()
                },
            ).show()
        } else {
            super.dismiss()
        }
    }

    /**
     * Routes every dismiss call, including the back arrow's, through the confirmation check.
     */
    override fun dismiss() {
        showBackDialog(true)
    }
}
