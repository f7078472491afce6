package com.ralrofen.common.event

/**
 * Each constant carries a fixed Int code, 1 to 3.
 */
enum class SharePrivatePhoto(val value: Int) {
    SHARE_ACTION(1),//分享动作
    SHARE(2),//当前在分享
    UN_SHARE_ACTION(3);//取消分享动作
}
