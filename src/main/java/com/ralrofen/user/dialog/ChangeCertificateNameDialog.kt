/*
 * Shows a centered dialog for editing a first and last name, prefilled from firstName and
 * lastName, and passes the trimmed pair to callBack on submit before dismissing. onCreate sizes
 * the window, then calls bindAction, which finds the views, attaches watchers and filters and
 * seeds the text. Every text change updates that field's clear icon and reruns bindSubmitStatus,
 * which compares the current text with firstName and lastName. These fields and callBack are read
 * while onCreate runs, so they need to be set before the dialog is first shown.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.user.R

class ChangeCertificateNameDialog(context: Context) : Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {

    var callBack: ((String, String) -> Unit)? = null
    private val ivClearFirstName: ImageView by bind(R.id.iv_clear_first_name)
    private val ivClearSecondName: ImageView by bind(R.id.iv_clear_second_name)
    private var firstNameInput: EditText? = null
    private var lastNameInput: EditText? = null
    /**
     * Prefill value and also the baseline bindSubmitStatus compares against; changing it after
     * creation does not alter the shown text.
     */
    var firstName: String? = ""
    var lastName: String? = ""
    private var submitBtn: Button? = null
    private var closeBtn: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_change_real_name)
        window?.apply {
            setBackgroundDrawable(ColorDrawable().apply {
                alpha = 0
            })
            decorView.setPadding(0, 0, 0, 0)
            setGravity(Gravity.CENTER)
            // Width is 85 percent of the screen width, truncated; for example, a 1080 px screen
            // gives 918 px.
            attributes.width = (ScreenUtil.getScreenWidth() * 0.85).toInt()
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        bindAction()
    }

    private fun bindAction() {
        firstNameInput = findViewById(R.id.firstNameInput)
        lastNameInput = findViewById(R.id.secondNameInput)
        submitBtn = findViewById(R.id.submitBtn)
        closeBtn = findViewById(R.id.closeBtn)
        firstNameInput?.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    ivClearFirstName.visible(firstNameInput?.text.isNullOrEmpty().not())
                    bindSubmitStatus()
                }
            }
        )
        firstNameInput?.wrapperContent(context, {
            minCount = 0
            maxCount = 15
        })
        lastNameInput?.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    ivClearSecondName.visible(lastNameInput?.text.isNullOrEmpty().not())
                    bindSubmitStatus()
                }
            }
        )
        lastNameInput?.wrapperContent(context, {
            minCount = 0
            maxCount = 15
        })

        // The watchers are already attached, so these calls refresh the clear icons and the submit
        // state; unchanged prefilled names leave submit disabled.
        firstNameInput?.setText(firstName)
        lastNameInput?.setText(lastName)
        // Places the cursor after the prefilled first name, or at 0 when firstName is null.
        firstNameInput!!.setSelection(firstName?.length ?: 0)
        // Assigning filters replaces the field's whole filter array, so these two are the filters
        // in effect from here on.
        firstNameInput?.filters = arrayOf(LengthInputFilter(22), EmojiInputFilter())
        lastNameInput?.filters = arrayOf(LengthInputFilter(22), EmojiInputFilter())
        submitBtn?.click {
            // Names are trimmed only here; the button is enabled only after bindSubmitStatus found
            // both fields non-blank.
            callBack?.invoke(firstNameInput?.text.toString().trim(), lastNameInput?.text.toString().trim())
            dismiss()
        }

        ivClearFirstName.click {
            firstNameInput?.setText("")
        }

        ivClearSecondName.click {
            lastNameInput?.setText("")
        }
        closeBtn?.click {
            dismiss()
        }
    }

    // Submit is enabled only when both names are filled in and at least one differs from the original.
    private fun bindSubmitStatus() {
        submitBtn?.let {
            // Disabling first means each early return below leaves the button disabled.
            it.isEnabled = false
            if (firstNameInput?.text?.trim().isNullOrEmpty()) return
            if (lastNameInput?.text?.trim().isNullOrEmpty()) return
            // With originals Ann and Lee, typing Anna enables submit, and changing it back to Ann
            // disables it again.
            val canSubmit = firstNameInput?.text.toString() != firstName || lastNameInput?.text.toString() != lastName
            it.isEnabled = canSubmit
        }
    }
}
