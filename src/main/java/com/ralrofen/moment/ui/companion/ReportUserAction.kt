/*
 * Menu action that asks the activity to report the author of a top-level comment, using its
 * userId.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionCommentEntity

internal class ReportUserAction(
    private val activity: CompanionCommentActivity,
    private val item: CompanionCommentEntity,
) : () -> Unit {
    override fun invoke() {
        activity.report(item.userId)
    }
}
