/*
 * Reply click for a top-level comment that first goes through the activity's needVerify check.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.moment.ui.companion.CompanionCommentActivity.CompanionCommentAdapter

internal class VerifiedReplyClick(
    private val activity: CompanionCommentActivity,
    private val item: CompanionCommentEntity,
    private val adapter: CompanionCommentAdapter,
) : (View) -> Unit {
    override fun invoke(v: View) {
        // The reply itself happens in ReplyAfterVerifyAction, which is handed to needVerify as the
        // action to run. needVerify decides whether and when that action runs.
        activity.needVerify(
            action = ReplyAfterVerifyAction(activity, item, adapter),
        )
    }
}
