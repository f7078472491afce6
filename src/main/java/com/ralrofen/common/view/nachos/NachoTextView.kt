package com.ralrofen.common.view.nachos

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The comment box: an edit text that can start with a mention ("@name ") added as one block.
 */
class NachoTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    override fun getText(): Editable = super.getText() ?: Editable.Factory.getInstance().newEditable("")

    /** Puts [chipText] at the start of the text (once), followed by the text already typed. */
    fun addChipInsertZero(chipText: String) {
        val current = text?.toString().orEmpty()
        if (chipText.isEmpty() || current.startsWith(chipText)) return
        text?.insert(0, chipText)
    }
}
