package com.ralrofen.common.data.entity

/** The user's blog name and description; the *Pending ones await review. */
data class BlogSettingEntity(
    var name: String = "",
    var namePending: String = "",
    var description: String = "",
    var descriptionPending: String = "",
)
