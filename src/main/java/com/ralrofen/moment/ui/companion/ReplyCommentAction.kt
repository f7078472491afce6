/*
 * Menu action for replying to a comment. It records the comment as the activity's commentEntity,
 * then has the adapter begin the reply.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.moment.ui.companion.CompanionCommentActivity.CompanionCommentAdapter

internal class ReplyCommentAction(
    private val activity: CompanionCommentActivity,
    private val item: CompanionCommentEntity,
    private val adapter: CompanionCommentAdapter,
) : () -> Unit {
    override fun invoke() {
        // This must be set first, because the next line reads the comment back from this field
        // with !!.
        activity.commentEntity = item
        adapter.replyComment(activity.commentEntity!!)
    }
}
