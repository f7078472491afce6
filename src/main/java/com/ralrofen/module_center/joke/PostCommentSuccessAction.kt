/*
 * Applies a successful comment post to the details screen. It stores the returned id, raises the
 * count, clears the input, shows the comment first, then notifies subscribers.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.event.BisexualJokesStateEvent
import com.ralrofen.libs.utils.EventBusHelper

/**
 *@desc 发表评论成功
 */
class PostCommentSuccessAction(
    private val timeLineCommentEntity: TimeLineCommentEntity,
    private val activity: FriendlyJokesDetailsActivity
) : (String) -> Unit {
    override fun invoke(it: String) {
        timeLineCommentEntity.commentId = it
        ++activity.timeLineEntity.commentsCount
        activity.commentInput.text.clear()
        // Index 0 puts the new comment at the top, and the entity's comments are then set to the
        // adapter's list.
        activity.adapter.addData(0, timeLineCommentEntity)
        activity.timeLineEntity.comments = activity.adapter.data
        activity.initCommentCount()
        // Broadcasts the new comment along with the post owner's id to event subscribers.
        EventBusHelper.post(
            BisexualJokesStateEvent(
                activity.timeLineEntity.userId,
                timeLineCommentEntity,
                -1
            )
        )
        AnalysisHelper.logEvent("Moments_Comment_Click")
        activity.showView()
    }
}
