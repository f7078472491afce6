/*
 * Collects one custom hobby tag in a non-cancelable dialog and hands the typed text to
 * actionDismiss when saved. A TextWatcher strips line breaks and calls addEditTextListener, which
 * updates the character counter. It also checks the trimmed text against list without regard to
 * case, showing the duplicate notice and disabling save on a match. Closing with unsaved text asks
 * for confirmation first.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.common.R
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.gone

class AddHobbiesCustomTagsDialog constructor(context: Context, var list: List<CustomizedHobbyEntity>, private val actionDismiss: ((String) -> Unit)? = null) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val tvCancel: ImageView by bind(R.id.cancel)
    private val etNote: EditText by bind(R.id.et_content)
    private val tvSave: Button by bind(R.id.bt_save)
    private val tvStatus: TextView by bind(R.id.tv_status)
    private val tvAlready: TextView by bind(R.id.tv_already)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
        setContentView(R.layout.dialog_add_hobbies_custom_tags)
        window?.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        tvCancel.click {
            if (etNote.text.isEmpty()) {
                dismiss()
            } else {
                // The actionSure callback is empty, so the dialog stays open; only the
                // actionCancel callback dismisses it.
                CustomAlertDialog(context, message = string(R.string.leave_discard_tags), leftDes = "CANCEL", rightDes = "DISCARD", actionSure = {
                }, actionCancel = {
                    dismiss()
                }).show()

            }
        }

        etNote.filters = arrayOf(EmojiInputFilter(), LengthInputFilter(25))
        etNote.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs before line breaks are removed; the setText below re-enters
                // afterTextChanged, and that second pass (now without "\n") recomputes the state
                // and stops.
                addEditTextListener()
                // Tags are single-line, so strip any line breaks
                val content = etNote.text.toString()
                if (content.contains("\n")) {
                    val tempContent = content.replace("\n", "")
                    etNote.setText(tempContent)
                    etNote.setSelection(tempContent.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })


        // Save starts disabled and grey; it is only enabled by addEditTextListener once a
        // non-duplicate, non-blank text is entered.
        tvSave.isEnabled = false
        tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))
        tvSave.click {
            dismiss()
            // Dismisses first, then passes the untrimmed text, so leading or trailing spaces reach
            // the caller.
            actionDismiss?.invoke(etNote.text.toString())
        }
        tvAlready.keepOriginTextSize(12f)
        tvStatus.keepOriginTextSize(12f)
    }

    private fun addEditTextListener() {
        val content = etNote.text.toString().trim()
        // Matching ignores case, so with "Music" in list, typing " music " counts as a duplicate.
        val position = list.indexOfFirst {
            it.content.equals(content, true)
        }
        val isEnable = position != -1

        // The counter uses the trimmed length, for example "  ab " shows "2/25".
        tvStatus.text = "${content.length}/25"

        if (content.isNotEmpty()) {
            if (isEnable) {
                tvAlready.visible()
                tvSave.isEnabled = false
                tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))
            } else {
                tvAlready.gone()
                tvSave.isEnabled = true
                tvSave.setBackgroundColor(tvSave.color(R.color.key_theme))
            }
        } else {
            tvAlready.gone()
            tvSave.isEnabled = false
            tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))
        }

    }

    /**
     * Unlike the close icon, Back dismisses at once without the discard confirmation, even when
     * text has been entered.
     */
    override fun onBackPressed() {
        dismiss()
    }
}
