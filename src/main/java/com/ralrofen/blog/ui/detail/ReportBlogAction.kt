/*
 * Reports the author of the activity's current blog through the activity.
 */
package com.ralrofen.blog.ui.detail

class ReportBlogAction(
    private val activity: BlogDetailActivity,
) : () -> Unit {
    override fun invoke() {
        activity.report(activity.blogEntity.userId)
    }
}
