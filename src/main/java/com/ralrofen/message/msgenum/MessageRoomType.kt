/*
 * Maps each chat room kind to the string value it carries.
 */
package com.ralrofen.message.msgenum

enum class MessageRoomType(val value: String) {
    COMMON("common"),//聊天
    TOPIC("topic"),//话题
    ANONYMOUS("anonymous"),//匿名
    FEMALE("female_group"),
    MALE("male_group"),
}
