/*
 * On a successful vote response, sets the story's voted flag to the request's type, 1 or 0.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.MoreInfoStoryEntity

class VoteSuccessHandler(
    private val item: MoreInfoStoryEntity,
    private val type: Int
) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        item.voted = type
    }
}
