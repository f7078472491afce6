/*
 * Sets up a plain edit text as a centred, number-only code field capped at six characters. The
 * input type, the length filter and a text watcher are set once at construction. After that, the
 * only state is the listener, which each setInputListener call replaces.
 */
package com.ralrofen.common.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

/**
 * Entry field of a numeric verification code of [codeLength] digits. The input listener gets the
 * code typed so far and whether it is complete.
 */
class VerificationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private val codeLength = 6
    private var inputListener: ((code: String, complete: Boolean) -> Unit)? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        // The length filter stops input past six characters, so the completeness check below can
        // test for equality.
        filters = arrayOf(InputFilter.LengthFilter(codeLength))
        gravity = Gravity.CENTER
        // Wide letter spacing spreads the digits apart inside the single field.
        letterSpacing = 0.5f
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val code = s?.toString().orEmpty()
                // This runs after every edit, including clear(), which reports an empty code with
                // complete set to false.
                inputListener?.invoke(code, code.length == codeLength)
            }
        })
    }

    fun setInputListener(listener: (code: String, complete: Boolean) -> Unit) {
        inputListener = listener
    }

    fun clear() {
        setText("")
    }

    /** Focuses the field and brings up the keyboard. */
    fun requestEditeFocus() {
        // requestFocus comes before showSoftInput, so the keyboard is asked for while this field
        // holds focus.
        requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}
