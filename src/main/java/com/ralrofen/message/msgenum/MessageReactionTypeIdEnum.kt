package com.ralrofen.message.msgenum

/** The reactions a chat message can get. */
enum class MessageReactionTypeIdEnum(val value: Int) {
    LOVE(1),
    KISS(2),
    AGREE(3),
    NICE(4),
}
