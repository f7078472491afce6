package com.ralrofen.user.entity

import androidx.annotation.DrawableRes

/** One row of the profile-completion checklist: the part, how far it is, which part ([type]) and its place ([sort]). */
data class ProfileCompletionEntity(
    @DrawableRes val icon: Int,
    val title: String,
    val content: String,
    val completion: String,
    val type: String,
    val sort: Int,
)
