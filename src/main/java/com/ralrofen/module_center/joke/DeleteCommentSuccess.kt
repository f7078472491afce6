/*
 * Updates the details screen after a comment is deleted. It prunes the adapter list, adjusts the
 * timeline's count and comment list, refreshes the count display and posts a
 * BisexualJokesStateEvent. The result flag is not read.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.event.BisexualJokesStateEvent
import com.ralrofen.libs.utils.EventBusHelper

class DeleteCommentSuccess(private val activity: FriendlyJokesDetailsActivity,
                           private val item: TimeLineCommentEntity) :
        (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        // Every entry with the same commentId is removed, so duplicates go too.
        activity.adapter.data.removeIf(SameCommentPredicate(item))
        activity.adapter.notifyDataSetChanged()
        // This drops by exactly one per call, however many entries removeIf took out.
        activity.timeLineEntity.commentsCount -= 1
        activity.timeLineEntity.comments = activity.adapter.data
        activity.initCommentCount()
        // If the list is now empty, smartRefresh.autoRefresh is started.
        if (activity.adapter.data.isEmpty()) {
            activity.smartRefresh.autoRefresh()
        }
        EventBusHelper.post(BisexualJokesStateEvent(activity.timeLineEntity.userId, item,
                liked = -1, deleteComment = true))
        activity.showView()
    }
}
