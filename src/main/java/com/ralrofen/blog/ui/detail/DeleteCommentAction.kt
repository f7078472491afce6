/*
 * Deletes the comment at the stored position, fetching the item from the adapter only when
 * invoked.
 */
package com.ralrofen.blog.ui.detail

class DeleteCommentAction(
    private val activity: BlogDetailActivity,
    private val adapter: BlogDetailCommentsAdapter,
    private val position: Int,
) : () -> Unit {
    override fun invoke() {
        activity.deleteComment(adapter.getItem(position))
    }
}
