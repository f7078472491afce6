/*
 * Shows an upgrade prompt whose message is title; the confirm button starts the upgrade flow and
 * closes the dialog.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class UpgradeDialog(
    context: Context,
    var title: String,
    private var openForm: String = ""
) :
    Dialog(
        context,
        R.style.MasonAppTheme_Dialog
    ) {

    private val ivClose by bind<ImageView>(R.id.iv_close)
    private val okBtn by bind<Button>(R.id.okBtn)
    private val content by bind<TextView>(R.id.content)

    /**
     * The layout and text are set in init, so title is read once here and later changes to it are
     * not shown.
     */
    init {
        setContentView(R.layout.dialog_upgrade_now)
        ivClose.click {
            dismiss()
        }
        content.text = title
        okBtn.click {
            // openForm is passed to goUpgrade as openFrom, and defaults to an empty string.
            goUpgrade(openFrom = openForm)
            dismiss()
        }
    }

}
