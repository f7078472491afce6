package com.ralrofen.common.data.entity

import java.io.Serializable

/** A fun event the user was invited to: the event ([companionId]) and its host ([companionOwnerId]). */
data class CompanionInviteEntity(
    var companionId: String = "",
    var companionOwnerId: String = "",
) : Serializable
