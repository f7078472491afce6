package com.ralrofen.message.msgenum

/**
 * Codes run from 1 to 6, so match on value, not ordinal.
 */
enum class MessageStatusEnum(val value: Int) {
    SENDING(1),//客户端发送中
    SEND_SUCCESS(2),//对方已接收
    SEND_FAILED(3),//发送失败
    SYSTEM_ERROR(4),//系统错误
    READ(5),//对方已读
    SENSITIVE_CONTENT(6),//敏感内容
}
