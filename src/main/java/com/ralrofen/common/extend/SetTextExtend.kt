package com.ralrofen.common.extend

import android.widget.EditText

/** Sets [text] and puts the cursor after it. */
fun EditText.setTextEx(text: CharSequence?) {
    setText(text)
    setSelection(this.text?.length ?: 0)
}
