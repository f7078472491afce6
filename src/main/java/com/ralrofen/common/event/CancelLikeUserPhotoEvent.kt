/*
 * Holds a user entity and an attachment id; neither field can be reassigned.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.UserEntity

class CancelLikeUserPhotoEvent(
    val userEntity: UserEntity,
    val attachId: String
)
