/*
 * Shows a non-cancelable dialog for editing a wink text, prefilled with content and sized to 90%
 * of the screen width. Input limits come from wrapperContent. Its callback, together with a
 * comparison against the original text, decides whether the send button is enabled. Send passes
 * the trimmed text to onSaveBtnClick. Close asks for confirmation only when the text differs from
 * the original.
 */
package com.ralrofen.setting.dialog

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.setting.R
import android.app.Dialog

/**
 * content is both the initial text and the baseline that the send and close logic compare edits
 * against.
 */
class EditCustomWinkDialog(context: Context, private val content: String,
                           private val lifecycleOwner: LifecycleOwner,
                           private val onSaveBtnClick: (String) -> Unit) :
    Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {

    private val ivClose by bind<ImageView>(R.id.ivClose)
    private val etContent by bind<EditText>(R.id.etContent)
    private val send by bind<Button>(R.id.send)

    /**
     * The layout is set before initView touches any bound view.
     */
    init {
        setContentView(R.layout.dialog_edit_custom_wink)
        initView()
    }

    private fun initView() {
        window?.apply {
            val metric = context.resources.displayMetrics
            val lp = attributes
            // For example, a 1080-pixel-wide display gives a 972-pixel-wide dialog.
            lp.width = (metric.widthPixels * 0.9).toInt() // 宽度为全屏的90%
            attributes = lp
        }
        // Starts disabled, so the unchanged prefilled text cannot be sent before the input
        // callback runs.
        send.isEnabled = false
        etContent.setText(content)
        etContent.requestFocus()
        etContent.wrapperContent(context, {
            minCount = 10
            maxCount = 100
            filterEmoji = true
            textColor = com.ralrofen.common.R.color.color_999999
        }, onInputCallBack = {
            send.isEnabled = if (it) {
                etContent.text.trim().toString() != content
            } else false
        })

        lifecycleOwner.showSoftInput(etContent) // 弹出键盘
        // With both flags off, back presses and outside taps do nothing, so the user closes the
        // dialog through ivClose.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        initListener()
    }

    private fun initListener() {
        ivClose.click {
            // Both sides are trimmed, so whitespace-only edits close at once without the discard
            // prompt.
            if (etContent.text.toString().trim() == content.trim()) dismiss()
            else {
                CustomAlertDialog(context,
                    text = "ARE YOU SURE YOU WANT TO DISCARD YOUR WINK?",
                    cancelBtText = "CANCEL",
                    confirmBtText = "DISCARD",
                    cancelOnclick = {},
                    confirmOnclick = { dismiss() },
                ).show()
            }
        }
        // The dialog is not dismissed here after the callback runs.
        send.click {
            onSaveBtnClick(etContent.text.trim().toString())
        }
    }
}
