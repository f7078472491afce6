package com.ralrofen.message.msgenum

/** Kinds of chat background (ChatBackgroundListEntity.type). */
enum class MessageChatThemeType(val value: Int) {
    SYSTEM(1),//系统自带
    CUSTOM(99),//用户上传
    LOTTIE(100),//本地动画
}
