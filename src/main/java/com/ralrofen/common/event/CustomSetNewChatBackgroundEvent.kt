package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ChatBackgroundListEntity

/** [themeData] was uploaded as a new custom chat background. */
data class CustomSetNewChatBackgroundEvent(val themeData: ChatBackgroundListEntity)
