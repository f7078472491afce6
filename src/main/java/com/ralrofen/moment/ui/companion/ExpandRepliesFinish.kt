/*
 * Completion callback for expanding replies: it clears the comment's loading flag and redraws the
 * list.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionCommentEntity

class ExpandRepliesFinish(
    private val it: CompanionCommentEntity,
    private val companionCommentActivity: CompanionCommentActivity
) : () -> Unit {
    override fun invoke() {
        it.loading = false
        companionCommentActivity.companionCommentAdapter.notifyDataSetChanged()
    }

}
