/*
 * Menu action that asks the comment activity to block the author of one top-level comment, by that
 * comment's userId.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionCommentEntity

internal class BlockUserAction(
    private val activity: CompanionCommentActivity,
    private val item: CompanionCommentEntity,
) : () -> Unit {
    override fun invoke() {
        activity.blockUser(item.userId)
    }
}
