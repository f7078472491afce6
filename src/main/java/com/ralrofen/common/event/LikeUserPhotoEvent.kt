/*
 * Plain class holding a user and an attachment id, so two instances are equal only if they are the
 * same object.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.UserEntity

class LikeUserPhotoEvent(
    val userEntity: UserEntity,
    val attachId: String,
)
