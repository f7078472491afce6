package com.ralrofen.common.data

/** States of a video call carried in chat messages (x_info "status"). */
enum class MessageVideoStatusEnum(val value: Int) {
    /** Not answered yet (ringing). */
    UNKNOWN(0),
    INVITE(1),
    /** The caller hung up before it was answered. */
    SPONSOR_CANCEL(2),
    REJECT(3),
    CONNECT(4),
    /** Ended after being answered. */
    TERMINATE(5),
    TIMEOUT(6),
}
