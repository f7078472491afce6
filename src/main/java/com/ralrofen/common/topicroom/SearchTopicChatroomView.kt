/*
 * Builds a single-line search field in code and turns its text changes into two edge events. The
 * start callback fires when the text goes from blank to non-blank, and the end callback fires when
 * it goes back. The searching flag holds the last state, so further typing fires nothing more.
 * Callbacks set later only see later changes. hideKeyBoard closes the keyboard and drops the
 * field's focus.
 */
package com.ralrofen.common.topicroom

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import com.ralrofen.common.R
import com.ralrofen.libs.extend.dp2Px

/**
 * The topic room search box. Typing starts a search (onSearchStart), clearing the text ends it
 * (onSearchEnd).
 */
class SearchTopicChatroomView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var onSearchStart: (() -> Unit)? = null
    private var onSearchEnd: (() -> Unit)? = null
    private var searching = false

    private val input = EditText(context).apply {
        hint = context.getString(R.string.search_topic_chatroom_hint)
        setSingleLine()
        setPadding(16.dp2Px(), 8.dp2Px(), 16.dp2Px(), 8.dp2Px())
    }

    init {
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Whitespace counts as blank, so typing only spaces does not start a search.
                val nowSearching = !s.isNullOrBlank()
                // Typing "a" then "b" calls start once; deleting both characters calls end once.
                if (nowSearching == searching) return
                searching = nowSearching
                if (searching) onSearchStart?.invoke() else onSearchEnd?.invoke()
            }
        })
    }

    fun setOnSearchStart(action: () -> Unit) {
        onSearchStart = action
    }

    fun setOnSearchEnd(action: () -> Unit) {
        onSearchEnd = action
    }

    fun hideKeyBoard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(input.windowToken, 0)
        input.clearFocus()
    }
}
