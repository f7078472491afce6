/*
 * Bottom sheet for typing a GIF search query, with the soft keyboard forced visible. The host
 * registers the search and close callbacks and then opens the sheet with showDialog, which is what
 * allows clearText to work later. A search action passes the trimmed query to the search callback
 * and dismisses the sheet; the cancel button and back both clear the text, fire the close callback
 * and dismiss.
 */
package com.ralrofen.message.dialog

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.invisible
import com.ralrofen.message.R

class GifSearchDialog(context: Context) : BottomSheetDialog(context, com.ralrofen.common.R.style.MoreDialog_Sheet) {
    private var clearSearchCallback: (() -> Unit)? = null
    private var closeSearchCallback: (() -> Unit)? = null
    private var searchInterface: ((String) -> Unit)? = null
    private val etTenorSearch: EditText by bind(R.id.et_tenor_search)
    private val ivTenorSearchClean: ImageView by bind(R.id.iv_tenor_search_clean)
    private val tvSearchCancel: TextView by bind(R.id.iv_cancel_search)
    /**
     * Only showDialog sets this, so while the sheet has only been opened with plain show,
     * clearText does nothing.
     */
    private var dialogHasShow = false
    fun setSearchInterface(searchInterface: (String) -> Unit) {
        this.searchInterface = searchInterface
    }

    fun setCloseSearchCallback(closeSearchCallback: () -> Unit) {
        this.closeSearchCallback = closeSearchCallback
    }

    fun setClearSearchCallback(clearSearchCallback: () -> Unit) {
        this.clearSearchCallback = clearSearchCallback
    }

    fun clearText() {
        if (dialogHasShow) {
            etTenorSearch.text.clear()
        }
    }

    fun showDialog() {
        show()
        dialogHasShow = true
    }

    /**
     * A successful search does not clear the field, so this still returns the query after the
     * sheet is dismissed.
     */
    fun getSearchContent() = etTenorSearch.text.toString().trim()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_gif_search)
        etTenorSearch.isFocusable = true
        etTenorSearch.isFocusableInTouchMode = true
        etTenorSearch.requestFocus()
        window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )
        // An empty query returns true, which consumes the action and keeps the sheet open; a
        // non-empty query is sent, the sheet is dismissed, and false is returned.
        etTenorSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val content = v.text.toString().trim()
                if (content.isEmpty()) {
                    return@setOnEditorActionListener true
                }
                searchInterface?.invoke(content)
                dismiss()
            }
            return@setOnEditorActionListener false
        }
        etTenorSearch.addTextChangedListener( object : TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                // The clear icon is hidden, keeping its space, whenever the field is empty, for
                // example right after the clean icon empties it.
                ivTenorSearchClean.invisible(p0.isNullOrEmpty())
            }
        })
        ivTenorSearchClean.click {
            etTenorSearch.text.clear()
        }
        tvSearchCancel.click {
            clearText()
            closeSearchCallback?.invoke()
            dismiss()
        }
    }

    /**
     * super is not called here, so back takes the same clear, close-callback and dismiss path as
     * the cancel button.
     */
    override fun onBackPressed() {
        clearText()
        closeSearchCallback?.invoke()
        dismiss()
    }
}
