/*
 * Matches comments by commentId alone, ignoring other fields; for example, any entity sharing the
 * item's commentId matches.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.TimeLineCommentEntity

class SameCommentPredicate(private val item: TimeLineCommentEntity) : (TimeLineCommentEntity) -> Boolean {
    override fun invoke(entity: TimeLineCommentEntity): Boolean {
        return entity.commentId == item.commentId
    }
}
