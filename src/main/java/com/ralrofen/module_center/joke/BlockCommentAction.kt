/*
 * Zero-argument callback that hands one comment to the activity's blockComment, for use as a
 * dialog menu action.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.TimeLineCommentEntity

class BlockCommentAction(private val activity: FriendlyJokesDetailsActivity,
                         private val item: TimeLineCommentEntity) : () -> Unit {
    override fun invoke() {
        activity.blockComment(item)
    }
}
