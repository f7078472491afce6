/*
 * Asks the user to confirm deleting the comment at a given adapter position. Cancel does nothing,
 * and OK runs DeleteCommentAction with the same activity, adapter and position. Nothing is deleted
 * until the right button is pressed.
 */
package com.ralrofen.blog.ui.detail

import android.content.Context
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.libs.extend.string

class ConfirmDeleteCommentAction(
    private val activity: BlogDetailActivity,
    private val adapter: BlogDetailCommentsAdapter,
    private val position: Int,
) : () -> Unit {
    override fun invoke() {
        CustomAlertDialog(
            context = activity as Context,
            message = string(com.ralrofen.common.R.string.delete_blog_moment_comments_tips),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = string(com.ralrofen.common.R.string.label_ok),
            leftAction = NoOpAction,
            rightAction = DeleteCommentAction(
                activity = activity,
                adapter = adapter,
                position = position
            )
        ).show()
    }
}
