/*
 * Blocks the author of the activity's current blog through the activity's own blockUser.
 */
package com.ralrofen.blog.ui.detail

class BlockBlogAuthorAction(
    private val activity: BlogDetailActivity,
) : () -> Unit {
    override fun invoke() {
        activity.blockUser(activity.blogEntity.userId)
    }
}
