/*
 * Menu action that asks the activity to report the author of a reply, using the reply's userId.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionCommentReplyEntity

internal class ReplyReportAction(
    private val activity: CompanionCommentActivity,
    private val item: CompanionCommentReplyEntity,
) : () -> Unit {
    override fun invoke() {
        activity.report(item.userId)
    }
}
