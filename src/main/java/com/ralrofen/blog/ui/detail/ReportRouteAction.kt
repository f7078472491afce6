/*
 * Fills the report route's Postcard with the reported user, the report type and the current blog's
 * id.
 */
package com.ralrofen.blog.ui.detail

import com.alibaba.android.arouter.facade.Postcard

internal class ReportRouteAction(
    private val userId: String, private val activity: BlogDetailActivity

) :
    (Postcard) -> Unit {
    override fun invoke(p1: Postcard) {
        p1.run {
            withString("user_id", userId)
            withString("type_report", "9")
            // The blog id is read when the route runs, not when this action is created.
            withString("blog_id", activity.blogEntity.blogId)
        }
    }

}
