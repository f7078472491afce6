/*
 * Wraps one EditText, prefilled from the "msgContent" argument, in an alert dialog. The send
 * button sets sent before passing the text on, and onDismiss reports whatever text is left as a
 * draft only while sent is still false.
 */
package com.ralrofen.profile.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.profile.R

/**
 * An ice-breaker message to [userId], prefilled from the argument "msgContent": [onSend] gets the
 * text to send; [onDraft] gets the text left when the dialog closes without sending.
 */
class IceBreakDialog(
    private val onSend: (String?) -> Unit,
    private val onDraft: (String?) -> Unit,
    private val userId: String,
    private val owner: LifecycleOwner,
) : DialogFragment() {
    /**
     * The send button sets this before the dialog closes and onDismiss runs, so text that was sent
     * is never also handed to onDraft.
     */
    private var sent = false
    /**
     * Kept so onDismiss can read the text. It stays null if no dialog was built, and then onDraft
     * gets null.
     */
    private var editText: EditText? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext()).apply {
            id = R.id.et_ice_break
            setText(arguments?.getString("msgContent").orEmpty())
        }
        editText = input
        return AlertDialog.Builder(requireContext())
            .setView(input)
            .setPositiveButton(R.string.ice_break_send) { _, _ ->
                sent = true
                onSend(input.text.toString())
            }
            .setNegativeButton(com.ralrofen.common.R.string.label_cancel, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!sent) onDraft(editText?.text?.toString())
    }
}
