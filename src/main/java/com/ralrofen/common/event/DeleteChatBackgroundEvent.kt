package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ChatBackgroundListEntity

/** The custom chat background [themeData] was deleted. */
data class DeleteChatBackgroundEvent(val themeData: ChatBackgroundListEntity)
