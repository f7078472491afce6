/*
 * Builds in the constructor an EditText prefilled with oldCaption and a row with Cancel and Save.
 * Both buttons dismiss before calling onResult: Save passes the trimmed text, Cancel passes null.
 * When a lifecycleOwner is given, the dialog is dismissed when that owner is destroyed. Closing by
 * back or outside tap calls neither button, so onResult is not called then.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.libs.extend.click

/**
 * Edits a photo caption (up to 300 characters) starting from [oldCaption]; Save hands the new
 * text to [onResult], Cancel hands null. Closes with [lifecycleOwner].
 */
class EditCaptionDialog(
    context: Context,
    lifecycleOwner: LifecycleOwner? = null,
    oldCaption: String = "",
    private val onResult: (String?) -> Unit,
) : Dialog(context) {

    init {
        val input = EditText(context).apply {
            id = R.id.et_edit_caption
            setText(oldCaption)
            hint = context.getString(R.string.edit_caption_hint)
            // The 300-character cap applies to typing and pasting. It is set after setText, so an
            // oldCaption longer than 300 is still shown in full.
            filters = arrayOf(android.text.InputFilter.LengthFilter(300))
        }
        val buttons = LinearLayout(context).apply {
            addView(TextView(context).apply {
                id = R.id.tv_edit_caption_cancel
                text = context.getString(R.string.label_cancel)
                setPadding(32, 24, 32, 24)
                click { dismiss(); onResult(null) }
            })
            addView(TextView(context).apply {
                id = R.id.tv_edit_caption_save
                text = context.getString(R.string.label_save_custom_album)
                setPadding(32, 24, 32, 24)
                // Trimmed text, so "  hi " gives "hi" and a blank caption gives an empty string,
                // not null.
                click { dismiss(); onResult(input.text.toString().trim()) }
            })
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 16)
            addView(input)
            addView(buttons)
        })
        // Ties the dialog's life to the owner, so it does not stay on screen after the owner's
        // onDestroy.
        lifecycleOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = dismiss()
        })
    }
}
