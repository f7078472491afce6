package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ProfileCommentEntity

/** The comments of profile [profId] were edited: the newest ones now, and how many were removed. */
class UpdateProfileCommentEvent(
    val profId: String,
    val lastProfileComment: List<ProfileCommentEntity>?,
    val needRemoveSize: Int = 0,
)
