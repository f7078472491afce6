package com.ralrofen.message.msgenum

/**
 * 消息类型 定义
 *
connected  连接返回
ping       心跳包
say        聊天（私聊消息）
say_to_group   话题消息（群消息）
say_to_anonymous_group  ano 匿名消息
recall 撤回
reaction 反应
error 错误（异常返回值）
notification 通知（非用户触发行为引起）
open_voice 验证语音

 */
enum class MessageTypeEnum(val value: String) {

    /**
     * Match on value. Some strings differ from the names, for example GROUP_UID is "group_uids"
     * and VIEW_DETECT_IMG is "view_detected_img". PONG is not in the header list.
     */
    CONNECTED("connected"),
    PING("ping"),
    PONG("pong"),
    SAY("say"),
    SAY_TO_GROUP("say_to_group"),
    SAY_TO_ANONYMOUS_GROUP("say_to_anonymous_group"),
    RECALL("recall"),
    REACTION("reaction"),
    ERROR("error"),
    REPORT("report"),
    NOTIFICATION("notification"),
    OPEN_VOICE("open_voice"),
    GROUP_UID("group_uids"),

    /**
     * Group kinds share this enum with message types, so each value string must stay unique across
     * both.
     */
    GROUP_TYPE_COMMON("group_common"),//普通群组
    GROUP_TYPE_HERPES("group_herpes"),//疱疹群
    GROUP_TYPE_HIV("group_hiv"),//HIV群

    JOIN_GROUP("join_group"),
    LEAVE_GROUP("leave_group"),
    GROUP_CONNECTED("group_connected"),//连接群组成功
    GROUP_ERROR("group_error"),//群组消息发送异常
    SET_GROUP_STATUS("set_group_status"),// 设置聊天室的状态(开启、关闭)

    CHECK_ONLINE("check_online"),//确认用户是否在线
    I_CAN_SEE_PHOTO("i_can_see_photo"),
    VIEW_DETECT_IMG("view_detected_img"),//临裸模式，点击图片的后的 消息通知服务器前端道 （上报记录）

    POPUP_NOTIFICATION("popup_notification"),//活动

    FOOTER_CONVERSATION_MONEY_TIP("footer_conversation_money_tip");

}
