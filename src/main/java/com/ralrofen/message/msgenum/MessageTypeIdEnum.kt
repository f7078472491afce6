/*
 * Numeric ids for message kinds and extInfo kinds, found by number through fromInt; the ids are
 * neither contiguous nor in declaration order, e.g. 48 sits between 33 and 52.
 */
package com.ralrofen.message.msgenum

enum class MessageTypeIdEnum(val value: Int) {

    TEXT(1),
    IMAGE(2),
    VOICE(3),
    VIDEO(4),

    LIKE(5),
    MATCH(6),
    WINK(7),
    PRIVATE_ALBUM_REQUEST(8),
    ACCEPT_PRIVATE_ALBUM_REQUEST(9),
    FIRST_DATE_IDEAS(10),
    MESSAGE_TYPE_RE_CALL(11),

    //----消息extInfo 的类型
    MESSAGE_TYPE_REQUEST_UPLOAD_PHOTO(12),
    MESSAGE_TYPE_GET_BOOST_BY_UPGRADE(13),
    MESSAGE_TYPE_INVITE_UPLOAD_PHOTO_CHANGES(14),
    MESSAGE_TYPE_UPLOAD_PRIVATE_PHOTO_NOTIFY_OTHERS(15),
    MESSAGE_TYPE_TRTC(16),//视频通话
    MESSAGE_TYPE_VOICE_CALL(17),//语音通话

    MESSAGE_TYPE_BOLT(19),

    MESSAGE_TYPE_GOLD(22),
    MESSAGE_TYPE_CHANGE_CHAT_THEME(30),

    MESSAGE_TYPE_LIKE_COMPANION(32),
    MESSAGE_TYPE_ASK_JOIN_COMPANION(33),
    MESSAGE_TYPE_INVITE_COMPANION(48),
    MESSAGE_TYPE_REHOST_COMPANION(52),
    MESSAGE_TYPE_CLEAR_CHAT_THEME(34),

    MESSAGE_TYPE_REPLY(35),
    MESSAGE_TYPE_STICKER_ICON(28),//表情包小图
    MESSAGE_TYPE_STICKER_ANIM(40),//动画表情
    MESSAGE_TYPE_STICKER_CUSTOM(43),//自定义表情包

    MESSAGE_TYPE_PREMIUM_WINK(59),//高级盯一下

    /**
     * Lies far above the other ids, so it cannot clash with the small ones or with 5001 and 15001.
     */
    MESSAGE_TYPE_TENOR_GIF(4300000),//动画gif

    MESSAGE_TYPE_CHAT_ROOM_INVITE(44),
    MESSAGE_TYPE_TIPS(110),//系统提示


    MESSAGE_TYPE_AUTO_REPLY(45),//聊天自动回复

    MESSAGE_TYPE_TEAM_CHANNEL(46),//团队私信

    MESSAGE_TYPE_SUPPORT_VERIFY(49),

    //---未定义
    MESSAGE_TYPE_FOR_RECEIVE(5001),//接收到的
    MESSAGE_TYPE_UN_KNOW(15001);//"未定义"

    companion object {
        /**
         * Linear search over all entries; an id with no entry, such as 18 or 20, throws
         * NoSuchElementException, so callers must avoid or handle unknown ids.
         */
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
