/*
 * Flips the like state of the activity's story entity on invoke: it toggles voted, moves voteCnt
 * by one, refreshes the icon and count label, then calls activity.like and posts a
 * MoreInfoStateEvent with the entity and category name.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.event.MoreInfoStateEvent
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper

internal class DetailMoreInfoActivityInitViewLambda(private val activity: DetailMoreInfoActivity) : () -> Unit {
    override fun invoke() {
        // Any non-zero voted counts as liked and becomes 0; only 0 becomes 1.
        val voted = if (activity.moreInfoStoryEntity.voted == 0) 1 else 0
        activity.moreInfoStoryEntity.voted = voted
        activity.likeIcon.isSelected = voted == 1
        if (voted == 0) {
            activity.moreInfoStoryEntity.voteCnt -= 1
        } else {
            activity.moreInfoStoryEntity.voteCnt += 1
        }
        activity.likeCount.text = activity.moreInfoStoryEntity.voteCnt.toString()
        if (activity.moreInfoStoryEntity.voteCnt == 0) {
            activity.likeCount.invisible()
        } else {
            activity.likeCount.visible()
        }
        activity.like(voted, activity.moreInfoStoryEntity)
        EventBusHelper.post(MoreInfoStateEvent(activity.moreInfoStoryEntity, activity.categoryName))
    }
}
