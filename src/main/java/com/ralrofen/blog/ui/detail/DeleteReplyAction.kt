package com.ralrofen.blog.ui.detail

import com.ralrofen.common.data.entity.BlogReplyEntity

/**
 * The reply and its parent comment id are fixed at construction.
 */
class DeleteReplyAction(
    private val activity: BlogDetailActivity,
    private val reply: BlogReplyEntity,
    private val parentCommentId: String,
) : () -> Unit {
    override fun invoke() {
        activity.deleteCommentReply(reply, parentCommentId)
    }
}
