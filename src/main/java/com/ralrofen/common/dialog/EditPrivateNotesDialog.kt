/*
 * Shows a non-cancelable, full-width dialog for editing a private note of up to 200 characters,
 * and passes the trimmed text to actionDismiss on save. onCreate fills the editor and the status
 * line. It then attaches the filters and a watcher whose afterTextChanged calls
 * addEditTextListener, which toggles save and refreshes the status. The cancel icon and the back
 * key both go through showAlertDialog, and every exit passes through the overridden dismiss.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string

class EditPrivateNotesDialog(
    context: Context,
    private var cutterNote : String,
    private var noteDate : String,
    private val actionDismiss: ((text :String) -> Unit)? = null
) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val tvCancel: ImageView by bind(R.id.cancel)
    private val etNote : EditText by bind(R.id.et_content)
    private val tvSave: Button by bind(R.id.bt_save)
    private val tvStatus: TextView by bind(R.id.tv_status)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_private_note)
        // Writes false under this preference key every time the dialog is created, before any note
        // is shown.
        SharedPreferenceUtil.put("KEY_PRIVATE_NOTE_NEW(user_id)", false)

        setCancelable(false)
        window?.apply {
            attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        tvCancel.click {
            showAlertDialog()
        }

        when {
            //An existing note shows its last update time when the date is known
            cutterNote.isNotEmpty() -> {
                // A noteDate accepted by myIsDigitsOnly is multiplied by 1000 before formatting,
                // so "1700" becomes 1700000L. Any other value falls back to a counter, for example
                // "5/200" for a five-character note.
                if (noteDate.myIsDigitsOnly()){
                    tvStatus.text =  string(R.string.label_last_update, DateUtils.timeToMdyString(noteDate.toLong() * 1000L))
                }else{
                    tvStatus.text =  "${cutterNote.length}/200"
                }
                // The text is set before the filters and the watcher are attached, so the initial
                // note is not filtered and does not count as an edit.
                etNote.setText(cutterNote)
            }

            else -> {
                tvStatus.text = "0/200"
            }
        }
        etNote.filters = arrayOf<InputFilter>(EmojiInputFilter(), LengthInputFilter(200))//Limit input
        etNote.keepOriginTextSize(15f)
        etNote.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                addEditTextListener()
            }
        })

        // Save starts disabled and grey, and only addEditTextListener can enable it.
        tvSave.isEnabled = false
        tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))

        // Closes first and then hands over the trimmed text, so leading and trailing whitespace
        // never reaches actionDismiss.
        tvSave.click {
            dismiss()
            actionDismiss?.invoke(etNote.text.trim().toString())
        }

    }

    /**
     * Compares the trimmed text with cutterNote, while the counter uses the untrimmed length. With
     * cutterNote "abc", typing "abcd" enables save and shows "4/200". Typing "abc " disables save
     * again and, without a numeric noteDate, still shows "4/200". Clearing the whole note counts
     * as a change and enables save.
     */
    private fun addEditTextListener() {
        val text = etNote.text.trim().toString()
        val count = etNote.text.length

        if (text != cutterNote) {
            val matches = text.isNotEmpty() && text.matches(Regex("\\s*"))//Whether it is a space
            if (matches) {
                tvSave.isEnabled = false
                tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))
            } else {
                tvSave.isEnabled = true
                tvSave.setBackgroundColor(tvSave.color(R.color.key_theme))
            }
            tvStatus.text = "$count/200"

        } else {
            tvSave.isEnabled = false
            tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))
            //Restore pre-edit display
            if (noteDate.myIsDigitsOnly()){
                tvStatus.text =  string(R.string.label_last_update, DateUtils.timeToMdyString(noteDate.toLong() * 1000L))
            }else{
                tvStatus.text =  "$count/200"
            }
        }
    }

    /**
     * Asks only while save is enabled. The right button saves just as the save button does, and
     * the left one discards. With save disabled, the dialog closes at once.
     */
    private fun showAlertDialog() {
        if (tvSave.isEnabled) {
            val titleHint ="";
            val message: String = string(R.string.hint_save)
            val cancelText = string(R.string.label_do_not_save_up)
            val confirmText = string(R.string.label_save_up)
            CustomAlertDialog(context, titleHint, message, confirmText, cancelText, rightAction = {
                dismiss()
                actionDismiss?.invoke(etNote.text.trim().toString())

            }, leftAction = {
                dismiss()
            }).show()
        } else {
            dismiss()
        }
    }

    override fun onBackPressed() {
        showAlertDialog()
    }

    /**
     * Hides the keyboard for etNote before closing, so the save and alert paths also leave no
     * keyboard open.
     */
    override fun dismiss() {
        hiddenInputMethod(context,etNote)
        super.dismiss()
    }
}
