package com.ralrofen.blog.ui.detail

import com.ralrofen.common.data.entity.BlogCommentEntity

class BlockCommentUserAction(
    private val activity: BlogDetailActivity,
    private val item: BlogCommentEntity,
) : () -> Unit {
    override fun invoke() {
        // Blocks this comment's author rather than the blog's author.
        activity.blockUser(item.userId)
    }
}
