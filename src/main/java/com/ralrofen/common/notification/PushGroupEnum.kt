package com.ralrofen.common.notification

/**
 * Notification groups. [groupName] is the group key set on each notification and the name a
 * [PushEnum] refers to; [groupId] is the id the group summary is posted under (0 = no summary).
 * The non-zero ids are kept far above the small ids handed to single notifications so a summary
 * never replaces one of them.
 */
enum class PushGroupEnum(val groupId: Int, val groupName: String) {
    /** Anything else: team channel, membership and reminder pushes. Always shown. */
    Default(0, "Default"),

    /** Chat messages; grouped per sender, gated by the new-message setting. */
    Messages(10001, "Messages"),

    /** Likes, views, matches and winks; gated by the connection setting. */
    Connections(10002, "Connections"),

    /** Moment, blog and profile interactions listed under notifications; gated by the activity setting. */
    Activities(10003, "Activities"),
}
