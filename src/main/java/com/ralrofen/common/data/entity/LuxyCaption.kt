package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A caption placed on a luxury photo at ([xCoordinate], [yCoordinate]), fractions of the photo's
 * width and height. [hashtagPending] is the owner's caption text while it waits for review.
 */
data class LuxyCaption(
    var xCoordinate: Float = 0f,
    var yCoordinate: Float = 0f,
    var hashtag: String = "",
    var hashtagPending: String = "",
) : Serializable
