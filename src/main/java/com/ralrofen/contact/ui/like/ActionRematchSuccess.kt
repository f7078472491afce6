/*
 * Handles a successful rematch response for one Likes Me row. It marks the user as liked and not
 * expired, broadcasts the new state, then redraws that row.
 */
package com.ralrofen.contact.ui.like

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.libs.utils.EventBusHelper

class ActionRematchSuccess(
    private val userEntity: ListUserEntity,
    private val fragment: ContactLikeMeFragment,
    private val position: Int
) : Function1<BooleanEntity, Unit> {

    override fun invoke(it: BooleanEntity) {
        // The entity is changed before setData so that the redrawn row shows the new values.
        userEntity.matchedExpired = 0
        userEntity.isLiked = 1
        EventBusHelper.post(
            UpdateUserStateEvent(userEntity.userId, isLiked = 1)
        )
        fragment.adapter.setData(position, userEntity)
    }

}
