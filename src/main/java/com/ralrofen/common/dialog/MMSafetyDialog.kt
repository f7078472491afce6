/*
 * Wraps a CustomAlertDialog built once at construction with the safety title and text, Cancel on
 * the left and the confirm button on the right. show and dismiss pass straight through to it.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.view.Gravity
import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

/**
 * Safety tips shown before signing in with Google; onConfirm runs when the user accepts them.
 */
class MMSafetyDialog(context: Context, onConfirm: () -> Unit) {

    /**
     * Content is start-aligned and keeps its case so the longer tip text reads as a paragraph.
     * Only the right button runs onConfirm; the left one just closes.
     */
    private val dialog = CustomAlertDialog(
        context,
        title = R.string.safety_dialog_title.string(),
        content = R.string.safety_dialog_content.string(),
        rightText = R.string.safety_dialog_confirm.string(),
        leftText = R.string.label_cancel.string(),
        leftBtnColor = R.color.color_666666,
        rightBtnColor = R.color.text_theme,
        contentGravity = Gravity.START,
        isContentAllCaps = false,
        rightAction = onConfirm
    )

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
