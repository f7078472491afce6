/*
 * Zero-argument callback that hands one comment to the activity's reportComment, used as a dialog
 * action.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.TimeLineCommentEntity

class ReportCommentAction(private val activity: FriendlyJokesDetailsActivity,
                          private val item: TimeLineCommentEntity) : () -> Unit {
    override fun invoke() {
        activity.reportComment(item)
    }
}
