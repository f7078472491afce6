package com.ralrofen.message.msgenum

/** What was tapped on a row of the Messages list. */
enum class ConversationClickEnum {
    /** The row itself: opens the chat. */
    CONVERSATION_ITEM,
    CONVERSATION_PIN,
    CONVERSATION_UNPIN,
    CONVERSATION_DELETE,
}
