/*
 * Wraps one comment as a no-argument action that asks the activity to block that comment's author.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.data.entity.MoreInfoComment

internal class BlockCommentAction(
    private val activity: DetailMoreInfoActivity,
    private val item: MoreInfoComment
) : () -> Unit {

    override fun invoke() {
        activity.blockComment(item.userId)
    }
}
