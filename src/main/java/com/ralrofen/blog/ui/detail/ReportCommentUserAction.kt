package com.ralrofen.blog.ui.detail

import com.ralrofen.common.data.entity.BlogCommentEntity

class ReportCommentUserAction(
    private val activity: BlogDetailActivity,
    private val item: BlogCommentEntity,
) : () -> Unit {
    override fun invoke() {
        // Reports this comment's author rather than the blog's author.
        activity.report(item.userId)
    }
}
