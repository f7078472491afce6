/*
 * Shows an answer text with buttons for "resolved" and "not resolved" and a close icon, and the
 * dialog is 90% of the screen wide. Each button dismisses the dialog. Only the resolved button
 * calls `resolvedBtnClick` first.
 */
package com.ralrofen.setting.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

class AiAnswerDialog(
    context: Context,
    var content: String,
    private val resolvedBtnClick: () -> Unit,
) : Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {
    private val tvAiAnswer by bind<TextView>(R.id.tv_ai_answer)
    private val btnNotResolved by bind<Button>(R.id.btn_not_resolved)
    private val btnResolved by bind<Button>(R.id.btn_resolved)
    private val ivClose by bind<ImageView>(R.id.ivClose)

    init {
        setContentView(R.layout.dialog_ai_answer)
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
        // `content` is read only once, when the dialog is built, so later changes to this var do
        // not update the shown text.
        tvAiAnswer.text = content
        btnNotResolved.keepOriginTextSize(13f)
        btnResolved.keepOriginTextSize(13f)
        btnNotResolved.click {
            dismiss()
        }
        btnResolved.click {
            // The callback runs before `dismiss`, so it is called while the dialog is still
            // showing.
            resolvedBtnClick()
            dismiss()
        }
        ivClose.click {
            dismiss()
        }
    }
}
