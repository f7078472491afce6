/*
 * A callback that hides the keyboard and then posts the comment input's current text, unchanged,
 * through the activity.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.libs.extend.hiddenInputMethod

/**
 * @desc 发表评论
 */
class PostCommentAction(private val activity: FriendlyJokesDetailsActivity) : () -> Unit {
    override fun invoke() {
        hiddenInputMethod(activity)
        activity.postComment(activity.commentInput.text.toString())
    }
}
