/*
 * Shows an editing dialog for an auto message, filled in advance with `content`, with a length
 * counter and a send button. A text watcher keeps the counter and the send button's enabled state
 * in step with the text. The close icon and the back key both pass the current raw text to
 * `showWarnDialog`. Send passes the trimmed text, run through `replaceBlankLeaveOne`, to
 * `onSaveBtnClick`. The dialog never closes itself in this code.
 */
package com.ralrofen.setting.dialog

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.setting.R

class AddAutoMessageDialog(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val onSaveBtnClick: (content: String) -> Unit,
    val content: String? = "",
    val showWarnDialog: (content: String) -> Unit
) : Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {
    private val ivClose by bind<ImageView>(R.id.ivClose)
    private val etContent by bind<EditText>(R.id.etContent)
    private val tvLimit by bind<TextView>(R.id.tvLimit)
    private val send by bind<Button>(R.id.send)

    init {
        setContentView(R.layout.dialog_add_auto_message)
        // With cancelable false, the back key and outside touches do not cancel the dialog, so
        // closing is left to the callbacks.
        setCancelable(false)
        initView()
    }

    private fun initView() {
        window?.apply {
            context.resources.displayMetrics.apply {
                attributes = attributes.apply {
                    // The dialog is 90% of the screen width, for example 972 px on a 1080 px wide
                    // display.
                    width = (widthPixels * 0.9).toInt()
                }
            }
        }
        // Send starts disabled and is enabled only by the watcher, once text with non-blank
        // content exists.
        send.isEnabled = false
        // Focus and the soft keyboard come 400 ms later, through a handler tied to
        // `lifecycleOwner`.
        LifecycleHandler(lifecycleOwner).postDelayed({
            etContent.requestFocus()
            lifecycleOwner.showSoftInput(etContent)
        }, 400)
        // Listeners are attached before the text is filled in, so the fill itself fires the
        // watcher and sets the counter and send state for the given content.
        initListener()
        etContent.text = Editable.Factory.getInstance().newEditable(content)
        // This places the cursor after the filled-in text, or at 0 when `content` is null.
        etContent.setSelection(content?.length ?: 0)
    }

    private fun initListener() {
        ivClose.click {
            showWarnDialog(etContent.text.toString())
        }
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                s?.let { editable ->
                    val trim = editable.trim().toString()
                    // The counter counts the untrimmed text, so "  hi " shows 5/200, while send is
                    // enabled because the trimmed text "hi" is not empty.
                    tvLimit.text = "${s.toString().length}/200"
                    send.isEnabled = trim.isNotEmpty()
                }
            }

        })
        send.click {
            onSaveBtnClick.invoke("${etContent.text.trim()}".replaceBlankLeaveOne("\n"))
        }
    }

    override fun onBackPressed() {
        // Because the dialog is not cancelable, the super call does not cancel it, and only the
        // warning callback has an effect.
        showWarnDialog(etContent.text.toString())
        super.onBackPressed()
    }
}
