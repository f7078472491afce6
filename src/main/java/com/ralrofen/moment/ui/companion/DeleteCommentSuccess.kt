/*
 * Success handler for deleting a comment or a reply. It removes the entry from the activity's
 * list, lowers the displayed comment count and posts a CompanionCommentEvent with the number of
 * comments removed. A null or empty parentCommentId marks a top-level comment; otherwise commentId
 * is a reply under parentCommentId.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.CompanionCommentEvent
import com.ralrofen.libs.utils.EventBusHelper

class DeleteCommentSuccess(
    private val parentCommentId: String?,
    private val companionCommentActivity: CompanionCommentActivity,
    private val commentId: String?
) : (BooleanEntity) -> Unit {
    override fun invoke(p1: BooleanEntity) {
        if (parentCommentId.isNullOrEmpty()) {
            val find =
                companionCommentActivity.companionCommentAdapter.data.find { it.commentId == commentId }
            find?.let {
                // A top-level comment takes all of its replies with it, so a comment with replyCnt
                // 3 makes the event report 4.
                EventBusHelper.post(
                    CompanionCommentEvent(
                        companionCommentActivity.id,
                        false,
                        it.replyCnt + 1
                    )
                )
                // The count lives on companionEntity normally, but in commentCount when opened
                // from a notification; either one drops by 1 + replyCnt.
                if (!companionCommentActivity.isFromNotification) {
                    companionCommentActivity.companionEntity.commentsCnt--
                    companionCommentActivity.companionEntity.commentsCnt -= it.replyCnt
                } else {
                    companionCommentActivity.commentCount--
                    companionCommentActivity.commentCount -= it.replyCnt
                }
                companionCommentActivity.refreshTitleCount()
                companionCommentActivity.companionCommentAdapter.data.remove(it)
                companionCommentActivity.companionCommentAdapter.notifyDataSetChanged()
            }
            // Runs even when the comment was not found in the list, so the empty state is checked
            // again either way.
            companionCommentActivity.emptyRefresh()

        } else {
            val find =
                companionCommentActivity.companionCommentAdapter.data.find { it.commentId == parentCommentId }
            find?.let {
                EventBusHelper.post(
                    CompanionCommentEvent(
                        companionCommentActivity.id,
                        false,
                        1
                    )
                )
                if (!companionCommentActivity.isFromNotification) {
                    companionCommentActivity.companionEntity.commentsCnt -= 1
                } else {
                    companionCommentActivity.commentCount--
                }
                companionCommentActivity.refreshTitleCount()
                it.replies.removeIf { replyEntity -> replyEntity.replyId == commentId }
                it.replyCnt -= 1
                // Clamps at 0, so deleting a reply when replyCnt is already 0 cannot make it
                // negative.
                if (it.replyCnt < 0) {
                    it.replyCnt = 0
                }
                companionCommentActivity.companionCommentAdapter.notifyDataSetChanged()
            }
        }
    }

}
