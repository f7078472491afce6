package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An input that starts with a prefix (e.g. "@ ANN " when replying); [realText] is what was typed
 * after it, or the whole text once the prefix has been deleted.
 */
class PrefixEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    private var prefix = ""

    val realText: String
        get() = text?.toString().orEmpty().let { if (prefix.isNotEmpty() && it.startsWith(prefix)) it.substring(prefix.length) else it }

    /** Puts [prefix] at the start of the text, with the cursor after it. */
    fun setPrefix(prefix: String) {
        this.prefix = prefix
        setText(prefix)
        setSelection(prefix.length)
    }

    /** Empties the input, prefix included. */
    fun clearText() {
        prefix = ""
        setText("")
    }
}
