/*
 * Lists notification categories, each paired with the lowercase string value that identifies it;
 * no lookup helper is defined here.
 */
package com.ralrofen.message.msgenum

enum class NotificationCategoryEnum(val value: String) {

    TID_CHANGE("tid_change"),//临裸图直接显示
    VERIFIED("verified"),//视屏验证
    USER_WARNING("user_warning"),// 用于发送给被警告的发送方，内容携带警告内容
    MANDATORY_VERIFY("mandatory_verification"),
    NOTIFICATION_VISITED("visited"),
    NOTIFICATION_LIKED("liked"),
    NOTIFICATION_LIKED_PHOTO("liked_photo");

}
