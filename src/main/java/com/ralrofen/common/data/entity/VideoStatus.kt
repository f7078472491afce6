package com.ralrofen.common.data.entity

/**
 * State of a video call as carried in chat messages; status holds a MessageVideoStatusEnum value.
 * A video message carries its [cover] picture the same way.
 */
data class VideoStatus(
    var status: Int = 0,
    var cover: String = "",
)
