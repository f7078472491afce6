/*
 * Prepares the comment box for a new top-level comment by clearing the reply-target fields,
 * focusing the input and opening the keyboard.
 */
package com.ralrofen.blog.ui.detail

import com.ralrofen.libs.extend.showSoftInput

class ShowCommentInputAction(
    private val activity: BlogDetailActivity,
) : () -> Unit {
    override fun invoke() {
        activity.firstLevelCommentId = null
        activity.parentCommentId = null
        activity.parentCommentUserName = null
        activity.etComment.requestFocus()
        activity.showSoftInput(activity.etComment)
    }
}
