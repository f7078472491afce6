package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.TimeLineCommentEntity

class DeleteCommentAction(private val activity: FriendlyJokesDetailsActivity,
                          private val item: TimeLineCommentEntity) : () -> Unit {
    /**
     * Menu callback that hands the chosen comment to the activity's delete.
     */
    override fun invoke() {
        activity.deleteComment(item)
    }
}
