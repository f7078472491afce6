/*
 * Numeric types of a replied-to message: text, image or voice.
 */
package com.ralrofen.message.msgenum

enum class ReplyInfoTypeEnum(val type: Int) {
    /**  文本消息 **/
    TEXT(1), // 1

    /**  图片消息 **/
    IMAGE(2), //  2

    /** 语音消息 **/
    VOICE(3), //  3

}
