package com.ralrofen.common.data.entity

/**
 * One chat background (theme): a picture from the server ([url], [attachId]), a system one or one
 * the user uploaded ([type], see MessageChatThemeType), or a built-in animation ([lottieJsonPath]).
 */
data class ChatBackgroundListEntity(
    var attachId: String = "",
    var url: String = "",
    var type: Int = 0,
    var backgroundId: String = "",
    var lottieJsonPath: String = "",
    /** An uploaded background: "1" once it may be used (before that it is being reviewed). */
    var status: String = "",
)
