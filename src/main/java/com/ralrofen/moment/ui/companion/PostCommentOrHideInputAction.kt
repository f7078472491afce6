/*
 * Send action for the comment box: empty or whitespace-only input only hides the keyboard, and any
 * other input makes the activity post the comment.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.libs.extend.hiddenInputMethod

class PostCommentOrHideInputAction(
    private val companionCommentActivity: CompanionCommentActivity
) : () -> Unit {
    override fun invoke() {
        val trim = companionCommentActivity.etComment.text.trim()
        if (trim.isEmpty()) {
            companionCommentActivity.hiddenInputMethod()
            return
        }
        companionCommentActivity.postComment()
    }

}
