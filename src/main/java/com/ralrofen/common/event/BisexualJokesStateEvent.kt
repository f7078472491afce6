/*
 * Bundles a user id, an optional timeline comment, a liked value and a deletion flag.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.TimeLineCommentEntity

data class BisexualJokesStateEvent(
    var userId: String,
    var comment: TimeLineCommentEntity?,
    var liked: Int,
    var deleteComment: Boolean = false,
)
