/*
 * Shows a verification prompt with a title and message from the constructor. The verify button
 * routes to the record-guide verification path, and the close icon only dismisses. Views are wired
 * in onCreate, which Dialog calls on first show, so the layout is set before any bound view is
 * read.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible

class VerifyForEventDialog(context: Context, val title: String = "", val content: String = ""): Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val ivClose: ImageView by bind(this, R.id.iv_close)
    private val tvTitle: TextView by bind(this, R.id.tv_title)
    private val tvContent: TextView by bind(this, R.id.content)
    private val btnVerify: Button by bind(this, R.id.btn_verify)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_verify_for_event)

        ivClose.click {
            dismiss()
        }

        btnVerify.click {
            // Navigation starts before the dialog is dismissed.
            go("/user/verifyIdByRecordGuide")
            dismiss()
        }

        tvTitle.text = title
        tvContent.text = content
        // An empty title hides the title view, leaving only the message.
        tvTitle.visible(title.isNotEmpty())
    }
}
