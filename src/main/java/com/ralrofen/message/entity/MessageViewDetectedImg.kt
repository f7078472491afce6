package com.ralrofen.message.entity

import com.ralrofen.message.msgenum.MessageTypeEnum

/** The socket frame telling the server I chose to see the held-back picture [messageId]. */
data class MessageViewDetectedImg(
    var messageId: String = "",
    var messageType: String = MessageTypeEnum.VIEW_DETECT_IMG.value,
)
