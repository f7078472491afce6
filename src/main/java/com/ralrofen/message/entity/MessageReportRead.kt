package com.ralrofen.message.entity

import com.ralrofen.message.msgenum.MessageTypeEnum

/** Socket message telling the server I have read my conversation with [userId] (read receipt). */
data class MessageReportRead(
    val type: String = MessageTypeEnum.REPORT.value,
    val userId: String,
)
