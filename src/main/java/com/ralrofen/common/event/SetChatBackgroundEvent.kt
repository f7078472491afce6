package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ChatBackgroundListEntity

/** [entity] became the background of the open chat ([isLottie]: a built-in animation). */
data class SetChatBackgroundEvent(
    val entity: ChatBackgroundListEntity,
    val isLottie: Boolean = false,
)
