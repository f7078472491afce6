package com.ralrofen.user.fragment

import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SetAvatarEntity
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

/**
 * Updates local user avatar URL and photo status, then posts [ChangeAvatarEvent].
 *
 * @property photoEntity The photo entity that was set as avatar
 */
internal class SetAvatarHandler(private val photoEntity: PhotoEntity) : (SetAvatarEntity) -> Unit {
    override fun invoke(entity: SetAvatarEntity) {
        // The avatar URL is set whether or not setPending is true. It is skipped when there is no
        // current user.
        UserManager.instance.user?.avatar = photoEntity.url
        // When pending, status 0 goes to this entity and to the user's photo with the same
        // attachId, so both copies agree.
        if (entity.setPending) {
            photoEntity.status = 0
            UserManager.instance.user?.photos?.forEach {
                if (photoEntity.attachId == it.attachId) {
                    it.status = 0
                }
            }
        }
        // Posted in every case, after the local state is updated.
        EventBusHelper.post(ChangeAvatarEvent())
    }
}
