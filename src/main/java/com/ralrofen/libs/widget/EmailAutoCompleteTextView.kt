/*
 * Turns typed email text into domain suggestions. After each edit, updateSuggestions splits the
 * text at its single '@', filters a fixed domain list by what follows and installs a fresh
 * adapter. Meanwhile, enoughToFilter keeps the dropdown from filtering until an '@' is present.
 */
package com.ralrofen.libs.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/**
 * An email field that, once the user has typed the "@", offers the common mail domains that
 * match what follows it.
 */
class EmailAutoCompleteTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.autoCompleteTextViewStyle
) : AppCompatAutoCompleteTextView(context, attrs, defStyleAttr) {

    private val domains = listOf(
        "gmail.com", "yahoo.com", "hotmail.com", "outlook.com", "icloud.com",
        "aol.com", "live.com", "msn.com", "me.com", "mail.com", "protonmail.com"
    )

    init {
        threshold = 1
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateSuggestions(s?.toString().orEmpty())
            }
        })
    }

    private fun updateSuggestions(text: String) {
        val at = text.indexOf('@')
        // No '@', an '@' in first place (empty name) or more than one '@' clears the suggestions.
        if (at <= 0 || at != text.lastIndexOf('@')) {
            setAdapter(null)
            return
        }
        val name = text.substring(0, at)
        val typedDomain = text.substring(at + 1)
        val suggestions = domains
            .filter { it.startsWith(typedDomain, ignoreCase = true) && !it.equals(typedDomain, ignoreCase = true) }
            .map { "$name@$it" }
        if (suggestions.isEmpty()) {
            setAdapter(null)
            return
        }
        setAdapter(ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, suggestions))
        // showDropDown needs the view to be attached to a window, so it is only called while
        // focused and attached.
        if (hasFocus() && windowToken != null) {
            showDropDown()
        }
    }

    override fun enoughToFilter(): Boolean = text?.contains('@') == true
}
