package com.ralrofen.common.data.entity

/**
 * State of a video call as carried in chat messages; status holds a MessageVideoStatusEnum value.
 */
data class VideoStatus(
    var status: Int = 0,
)
