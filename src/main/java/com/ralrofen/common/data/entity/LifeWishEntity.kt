package com.ralrofen.common.data.entity

import java.io.Serializable

/** A user's life wish (the "wish" shown on the profile); empty content = none written. */
data class LifeWishEntity(
    var content: String = "",
) : Serializable
