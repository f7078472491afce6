/*
 * Runs after a like or unlike request returns. It copies the liked flag and like count from the
 * photo that was acted on into every photo with the same attachId in the user's public and private
 * albums. It then saves the user through UserManager and posts an event.
 */
package com.ralrofen.user.dialog

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.CancelLikeUserPhotoEvent
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

internal class LikePhotoResult(
    private val userEntity: UserEntity,
    private val type: String,
    private val itemPhoto: PhotoEntity
) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        userEntity.photos.map { photo ->
            if (photo.attachId == itemPhoto.attachId) {
                photo.liked = itemPhoto.liked
                photo.likeCnt = itemPhoto.likeCnt
            }
        }
        userEntity.privateAlbum.map {
            if (it.attachId == itemPhoto.attachId) {
                it.liked = itemPhoto.liked
                it.likeCnt = itemPhoto.likeCnt
            }
        }
        UserManager.getInstance().saveUser()
        // Any type other than exactly "upVote" is treated as a cancel.
        if (type == "upVote") {
            EventBusHelper.post(LikeUserPhotoEvent(userEntity, itemPhoto.attachId))
        } else {
            EventBusHelper.post(CancelLikeUserPhotoEvent(userEntity, itemPhoto.attachId))
        }
    }
}
