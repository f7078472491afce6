/*
 * Menu action that deletes the user's own top-level comment. It passes null as the second
 * argument, where reply deletion passes the reply's parentId.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionCommentEntity

internal class DeleteCommentAction(
    private val activity: CompanionCommentActivity,
    private val item: CompanionCommentEntity,
) : () -> Unit {
    override fun invoke() {
        activity.deleteComment(item.commentId, null)
    }
}
