/*
 * Opens the activity's delete dialog for its current blog.
 */
package com.ralrofen.blog.ui.detail

class DeleteBlogAction(
    private val activity: BlogDetailActivity,
) : () -> Unit {
    override fun invoke() {
        activity.deleteDialog(activity.blogEntity)
    }
}
