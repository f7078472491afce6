/*
 * Shows a dialog for writing a custom wink and hands the trimmed text to `onSaveBtnClick` when
 * send is pressed. `wrapperContent` sets up the input with count limits, an emoji filter and a
 * text color. Its callbacks decide whether the dialog can be cancelled and turn the send button on
 * or off. The close icon dismisses an empty dialog at once. With text present, it first asks for
 * confirmation in a `CustomAlertDialog`.
 */
package com.ralrofen.setting.dialog

import android.app.Dialog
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

class AddCustomWinkDialog(
    context: Context,
    private val onSaveBtnClick: (content: String) -> Unit,
    private val lifecycleOwner: LifecycleOwner
) : Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {
    private val ivClose by bind<ImageView>(R.id.ivClose)
    private val etContent by bind<EditText>(R.id.etContent)
    private val send by bind<Button>(R.id.send)

    init {
        setContentView(R.layout.dialog_add_custom_wink)
        initView()
    }

    private fun initView() {
        window?.apply {
            context.resources.displayMetrics.apply {
                attributes = attributes.apply {
                    width = (widthPixels * 0.9).toInt()
                }
            }
        }
        // Send stays disabled until `onInputCallBack` reports true from `wrapperContent`.
        send.isEnabled = false
        etContent.wrapperContent(context,
            {
                minCount = 10
                maxCount = 100
                filterEmoji = true
                textColor = com.ralrofen.common.R.color.color_999999
            },
            {
                // Blank input lets the dialog be cancelled by an outside touch or the back key.
                // Non-blank input only blocks outside touches, and cancelable stays true once it
                // has been set.
                if (it?.trim()?.toString().isNullOrEmpty()) {
                    setCanceledOnTouchOutside(true)
                    setCancelable(true)
                } else {
                    setCanceledOnTouchOutside(false)
                }
                true
            }, onInputCallBack = {
                send.isEnabled = it
            }
        )
        etContent.requestFocus()
        lifecycleOwner.showSoftInput(etContent)
        initListener()
    }

    private fun initListener() {
        ivClose.click {
            // Whitespace-only text counts as empty here, so it closes with no prompt.
            if (etContent.text.toString().trim().isEmpty())
                dismiss()
            else {
                // Only the DISCARD button dismisses this dialog, and CANCEL leaves the wink open
                // for editing.
                CustomAlertDialog(
                    context,
                    descriptionText = "ARE YOU SURE YOU WANT TO DISCARD YOUR WINK?",
                    leftButtonText = "CANCEL",
                    rightButtonText = "DISCARD",
                    leftClick = {},
                    rightClick = {
                        dismiss()
                    }
                ).show()
            }

        }
        send.click {
            onSaveBtnClick.invoke("${etContent.text.trim()}")
        }
    }
}
