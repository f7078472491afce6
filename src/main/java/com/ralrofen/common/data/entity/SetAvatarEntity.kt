package com.ralrofen.common.data.entity

/** Answer of setting the avatar: [setPending] when the new avatar waits for review. */
data class SetAvatarEntity(
    var setPending: Boolean = false,
)
