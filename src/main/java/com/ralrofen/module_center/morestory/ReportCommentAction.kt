/*
 * Wraps one comment as a no-argument action that asks the activity to report it, passing the
 * author's user id.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.data.entity.MoreInfoComment

internal class ReportCommentAction(
    private val activity: DetailMoreInfoActivity,
    private val item: MoreInfoComment
) : () -> Unit {

    override fun invoke() {
        activity.reportComment(item.userId)
    }
}
