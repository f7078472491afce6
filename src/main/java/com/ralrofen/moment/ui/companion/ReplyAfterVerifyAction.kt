/*
 * Action run by needVerify once verification passes. It stores the comment as the activity's
 * commentEntity, then asks the adapter to start replying to it.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.moment.ui.companion.CompanionCommentActivity.CompanionCommentAdapter

internal class ReplyAfterVerifyAction(
    private val activity: CompanionCommentActivity,
    private val item: CompanionCommentEntity,
    private val adapter: CompanionCommentAdapter,
) : () -> Unit {
    override fun invoke() {
        activity.commentEntity = item
        // The !! relies on the value just assigned from the non-null item.
        adapter.replyComment(activity.commentEntity!!)
    }
}
