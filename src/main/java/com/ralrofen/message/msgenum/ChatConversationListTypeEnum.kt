package com.ralrofen.message.msgenum

/** Row types of the Messages list. */
enum class ChatConversationListTypeEnum(val value: Int) {
    /** An ordinary conversation. */
    NORMAL(1),
}
