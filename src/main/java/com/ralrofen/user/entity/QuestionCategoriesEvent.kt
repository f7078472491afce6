package com.ralrofen.user.entity

import androidx.annotation.DrawableRes

/** One fun-question category: its title, its id ([type]), its icon and the analytics event of a tap. */
data class QuestionCategoriesEvent(
    val title: String,
    val type: Int,
    @DrawableRes val icon: Int,
    val flurryKey: String,
)
