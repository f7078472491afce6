/*
 * Toggles the like on the detail screen: it flips the view's selection, updates the entity's vote
 * and count, refreshes the label, broadcasts the new state, then sends the like request with type
 * 1 to like or 2 to unlike.
 */
package com.ralrofen.module_center.help

import com.ralrofen.common.event.HelpCenterStateEvent
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper

class LikeClickAction(
    private val likeView: LikeAnimView,
    private val activity: DetailHelpCenterActivity
) : () -> Unit {
    override fun invoke() {
        likeView.isSelected = !likeView.isSelected
        val type: Int
        if (likeView.isSelected) {
            type = 1
            activity.helpCenterEntity.voted = 1
            activity.helpCenterEntity.likeCnt += 1
        } else {
            type = 2
            activity.helpCenterEntity.voted = 0
            activity.helpCenterEntity.likeCnt -= 1
        }
        // Unliking at a count of 1 leaves 0, which hides the label instead of showing 0.
        if (activity.helpCenterEntity.likeCnt > 0) {
            activity.likeCount.visible()
            activity.likeCount.text = "${activity.helpCenterEntity.likeCnt}"
        } else {
            activity.likeCount.invisible()
        }
        // Listeners get the updated entity before the like request is sent.
        EventBusHelper.post(HelpCenterStateEvent(activity.helpCenterEntity))
        activity.like(type, activity.helpCenterEntity)
    }
}
