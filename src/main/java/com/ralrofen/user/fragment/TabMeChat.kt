package com.ralrofen.user.fragment

import com.ralrofen.common.router.go

/** The kinds of support chat the Me tab can open. */
enum class ChatTypeEnum {
    ScammerAdvisor,
    SelfTopicRooms
}

/**
 * Opens the live support chat of the given kind; isFree tells the chat not to ask for payment,
 * maNickName is the advisor's name to show, if known.
 */
fun startChat(type: ChatTypeEnum, isFree: Boolean, maNickName: String?) {
    go("/liveChat/chatPage") {
        withString("chatType", type.name)
        withBoolean("isFree", isFree)
        withString("maNickName", maNickName)
    }
}
