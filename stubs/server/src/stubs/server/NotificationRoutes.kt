package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/** My notification [id] in the store, or a refusal. */
private fun myNotification(c: Call, id: String): Json =
    c.store.notifications[c.me()["userId"].toString()]?.firstOrNull { it["id"].toString() == id }
        ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This notification no longer exists.")

/**
 * Tells the owner of a post ([owner]) that the caller liked or commented on it: a notification of
 * [type] (10/11 moment like/comment, 18/19 blog like/comment) naming the post ([post]); none for
 * one's own post.
 */
internal fun notifyPostOwner(c: Call, owner: Any?, type: Int, post: Map<String, Any?>) {
    if (owner.toString() == c.userId) return
    c.store.notifications.getOrPut(owner.toString()) { mutableListOf() }.add(mutableMapOf<String, Any?>(
        "userId" to owner.toString(), "id" to "p" + java.util.UUID.randomUUID().toString().take(8), "type" to type,
        "fromUserId" to c.userId, "created" to System.currentTimeMillis() / 1000
    ).apply { putAll(post) })
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. Activity notifications. */
internal val NOTIFICATION_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    // The list as the app reads it (Notification): who caused it, what it says, unread or not.
    "GET notification/list" to { c ->
        val me = c.me()["userId"].toString()
        val rows = c.store.notifications[me].orEmpty().sortedByDescending { (it["created"] as? Number)?.toLong() ?: 0L }.map { n ->
            val from = c.store.users[n["fromUserId"].toString()].orEmpty()
            mapOf("notificationId" to n["id"].toString(), "type" to n["type"], "profId" to n["fromUserId"].toString().toIntOrNull(),
                "username" to (from["username"] ?: ""), "avatar" to (from["avatar"] ?: ""), "descr" to (n["content"] ?: ""),
                "created" to n["created"], "isNew" to if (n["read"] == true) 0 else 1, "timelineId" to (n["timelineId"] ?: ""),
                "blogId" to (n["blogId"] ?: ""), "blogTitle" to (n["blogTitle"] ?: ""), "attachId" to (n["attachId"] ?: ""),
                "allowViewProfile" to (n["allowViewProfile"] ?: 0), "isHidden" to (from["hidden"] ?: 0), "hiddenGender" to (from["hiddenGender"] ?: 0))
        }
        page(rows, c.int("offset", 1), 20)
    },
    "POST notification/read" to { c ->
        val note = myNotification(c, c.str("params[notification_id]"))
        note["read"] = true
        // a read notification no longer counts in the badge
        @Suppress("UNCHECKED_CAST")
        val seen = c.store.bag("badgeSeen") { mutableMapOf<String, MutableMap<String, MutableSet<String>>>() }
        seen.getOrPut(c.userId!!) { mutableMapOf() }.getOrPut("newSiteNotificationCount") { mutableSetOf() } += note["id"].toString()
        mapOf("result" to true)
    },
    "POST notification/delete" to { c ->
        val note = myNotification(c, c.str("notificationId"))
        c.store.notifications[c.userId!!]!!.remove(note)
        mapOf("result" to true)
    },
    "POST notification/anonymousRequest" to { c ->
        val note = myNotification(c, c.str("notificationId"))
        val type = c.int("type")
        if (type != 1 && type != 2) throw ApiError(ErrorCode.UNKNOWN, msg = "Answer must be 1 (accept) or 2 (decline).")
        if ((note["allowViewProfile"] as? Number)?.toInt() ?: 0 != 0) throw ApiError(ErrorCode.UNKNOWN, msg = "This request was already answered.")
        note["allowViewProfile"] = type
        mapOf("result" to true)
    },
)
