/*
 * Shows a yes/no confirmation before a comment is deleted: the left No button runs the no-op
 * DeleteCommentCancel, and the right Yes button runs DeleteCommentConfirm, which deletes the
 * comment at the given position.
 */
package com.ralrofen.module_center.help

import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.libs.extend.string
import com.ralrofen.module_center.R

class ShowDeleteCommentDialog(
    private val activity: DetailHelpCenterActivity,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        // The position is captured when the dialog opens and used unchanged when Yes is tapped, so
        // it must still match the list at that point.
        CustomAlertDialog(
            context = activity,
            title = string(R.string.label_want_to_delete_this_comment),
            leftText = string(com.ralrofen.common.R.string.label_NO),
            rightText = string(com.ralrofen.common.R.string.label_YES),
            leftBtnColor = com.ralrofen.common.R.color.color_888888,
            leftAction = DeleteCommentCancel,
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightAction = DeleteCommentConfirm(activity, position)
        ).show()
    }
}
