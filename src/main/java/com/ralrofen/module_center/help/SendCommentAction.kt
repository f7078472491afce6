/*
 * Hides the keyboard, then submits the comment box's current text as a comment on the activity's
 * help entry.
 */
package com.ralrofen.module_center.help

import com.ralrofen.libs.extend.hiddenInputMethod

class SendCommentAction(
    private val activity: DetailHelpCenterActivity
) : () -> Unit {
    override fun invoke() {
        activity.hiddenInputMethod()
        activity.comment(activity.helpCenterEntity, activity.commentInput.text.toString())
    }
}
