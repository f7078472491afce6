package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/** Length of a normal boost, seconds (the app's normal_boost_max_time). */
private const val BOOST_SECONDS = 1800

/** Profile fields that count for the completion score, by part. */
private val SCORE_PARTS = mapOf(
    "basicScore" to listOf("username", "gender", "birthday", "location", "avatar"),
    "myInfoScore" to listOf("height", "body", "eyes", "hair", "education", "ethnicity", "religion", "occupation",
        "smoke", "drink", "haveChildren", "wantChildren", "income"),
    "textScore" to listOf("headline", "about", "matchAbout"),
)

/** True when a stored profile value counts as answered. */
private fun filled(v: Any?): Boolean = when (v) {
    null -> false
    is Number -> v.toDouble() != 0.0
    is String -> v.isNotBlank()
    is Map<*, *> -> v.isNotEmpty()
    is Collection<*> -> v.isNotEmpty()
    else -> true
}

/** The push switches of each user: userId -> switch name -> 1 on / 0 off. */
private fun notificationSwitches(c: Call) = c.store.bag("notificationSwitches") { HashMap<String, MutableMap<String, Int>>() }

private val NOTIFICATION_KEYS = listOf("new_message", "new_match", "new_wink", "new_view", "new_moment_like",
    "new_moment_comment", "new_profile_like", "new_profile_comment", "new_photo_request", "new_private_photo_request",
    "new_share_private_photo_to_me", "new_blog_like", "new_blog_comment", "new_team_channel_message", "drift",
    "connection", "activity")

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val TAB_ME_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET user/profileScore" to { c ->
        val me = c.me()
        val parts = SCORE_PARTS.mapValues { (_, keys) -> mapOf("filled" to keys.count { filled(me[it]) }, "total" to keys.size) }
        val photos = (me["photos"] as? List<*>).orEmpty().size
        val photoScore = mapOf("filled" to photos.coerceAtMost(3), "total" to 3)
        val all = parts.values + photoScore
        val done = all.sumOf { it["filled"] as Int }
        val total = all.sumOf { it["total"] as Int }
        parts + mapOf("photoScore" to photoScore, "totalScore" to mapOf("user" to done * 100 / total))
    },
    "POST user/boost/start" to { c ->
        val me = c.me()
        val now = System.currentTimeMillis() / 1000
        val running = ((me["boostUntil"] as? Number)?.toLong() ?: 0L) > now
        val left = (me["boosts"] as? Number)?.toInt() ?: 0
        if (running) throw ApiError(ErrorCode.UNKNOWN, msg = "A boost is already running.")
        if (left <= 0) throw ApiError(ErrorCode.UNKNOWN, msg = "No boost left.")
        me["boosts"] = left - 1
        me["boostUntil"] = now + BOOST_SECONDS
        mapOf("boostsRemainCount" to left - 1, "normalBoostsRemainTime" to BOOST_SECONDS, "giftBoostsRemainTime" to 0)
    },
    "GET notification/status" to { c ->
        c.me()
        val mine = notificationSwitches(c).getOrPut(c.userId!!) { NOTIFICATION_KEYS.associateWith { 1 }.toMutableMap() }
        HashMap(mine)
    },
)
