/*
 * Answers the main screen's small queries, most of them from store settings with built-in
 * defaults. Badge counters come from the store's views, matches, likes and notifications. Each
 * distinct id is counted only when the caller's seen set for that counter holds neither the id nor
 * "*". "POST badge/delete" fills that set: it maps the app's type name through BADGE_TYPES and
 * uses an unknown type as the key itself. With no userIds it adds "*", which zeroes the counter
 * for every later id as well. likedMe and likedMeWithoutMatched share one seen set.
 */
package stubs.server

import java.util.UUID

private val BADGE_KEYS = listOf("newMessage", "newRequestedPhoto", "newRequestedPriAlbum", "likedMe", "likedMeWithoutMatched",
    "newVisitedMe", "newMatched", "newDriftCount", "newSiteNotificationCount", "newBlogCount", "newAcceptViewProfile",
    "newRequestViewProfile", "newPhotoLikeCount", "newTopicNotification", "newFunEventComment", "newFunEventCommentReplied",
    "newInMyTopicGrp", "newInJoinedTopicGrp")

/** Badge type (as the app names it) -> the counter it clears. */
private val BADGE_TYPES = mapOf("matched" to "newMatched", "visitedme" to "newVisitedMe", "likedme" to "likedMeWithoutMatched",
    "newrequest" to "newRequestedPhoto", "newrequestprialbum" to "newRequestedPriAlbum", "message" to "newMessage",
    "drift" to "newDriftCount", "notification" to "newSiteNotificationCount")

/** The caller's cleared-badge marks: counter -> set of user ids already seen ("*" = all). */
@Suppress("UNCHECKED_CAST")
private fun seen(c: Call): MutableMap<String, MutableSet<String>> =
    c.store.bag("badgeSeen") { mutableMapOf<String, MutableMap<String, MutableSet<String>>>() }.getOrPut(c.userId!!) { mutableMapOf() }

/** Counts from the store: views of me, likes of me, matches, notifications, not yet cleared. */
private fun badges(c: Call): Map<String, Any?> {
    val me = c.userId!!
    val s = seen(c)
    fun fresh(key: String, ids: List<String>) = ids.distinct().count { "*" !in s[key].orEmpty() && it !in s[key].orEmpty() }
    val viewers = synchronized(c.store.views) { c.store.views.filter { it.second == me }.map { it.first } }
    val matched = c.store.matches.filter { it.first == me }.map { it.second }
    val notes = c.store.notifications[me].orEmpty().map { it["id"].toString() }
    val counts = BADGE_KEYS.associateWith { 0 }.toMutableMap()
    counts["newVisitedMe"] = fresh("newVisitedMe", viewers)
    counts["newMatched"] = fresh("newMatched", matched)
    val likers = synchronized(likes(c)) { likes(c).filter { it["to"] == me && isLiked(c, it["from"].toString(), me) }.map { it["from"].toString() } }
    counts["likedMe"] = fresh("likedMeWithoutMatched", likers)
    counts["likedMeWithoutMatched"] = fresh("likedMeWithoutMatched", likers.filter { it !in matched })
    counts["newSiteNotificationCount"] = fresh("newSiteNotificationCount", notes)
    return counts + mapOf("newMsgGroups" to emptyList<String>())
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val MAIN_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET badge/new" to { c -> c.me(); badges(c) },
    "POST badge/delete" to { c ->
        c.me()
        val key = BADGE_TYPES[c.str("type")] ?: c.str("type")
        val ids = c.fields["userIds"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        seen(c).getOrPut(key) { mutableSetOf() }.addAll(ids ?: listOf("*"))
        mapOf("result" to true)
    },
    "GET user/blockUids" to { c -> c.me(); mapOf("uidList" to c.store.blocks.filter { it.first == c.userId }.map { it.second }) },
    "GET app/status" to { c ->
        c.me()
        mapOf("disableStatus" to ((c.store.settings["disableStatus"] as? Number)?.toInt() ?: 0),
            "downStatus" to ((c.store.settings["downStatus"] as? Number)?.toInt() ?: 0))
    },
    "GET user/boost" to { c ->
        val me = c.me()
        val until = (me["boostUntil"] as? Number)?.toLong() ?: 0L
        val left = (until - System.currentTimeMillis() / 1000).coerceAtLeast(0L).toInt()
        mapOf("boostsRemainCount" to ((me["boosts"] as? Number)?.toInt() ?: 0), "normalBoostsRemainTime" to left, "giftBoostsRemainTime" to 0)
    },
    "GET blog/tags" to { c -> c.me(); c.store.settings["blogTags"] ?: emptyList<Any>() },
    "GET moment/companionTypes" to { c ->
        c.me()
        c.store.settings["companionTypes"] ?: listOf("Dinner", "Drinks", "Movie", "Travel", "Sports")
            .mapIndexed { i, d -> mapOf("id" to (i + 1).toString(), "descr" to d) }
    },
    "GET payment/specialOffer" to { c ->
        val coins = (c.me()["coins"] as? Number)?.toInt() ?: 0
        val offer = c.store.settings["specialOffer"] == true || c.me()["specialOffer"] == true
        mapOf("coins" to coins, "specialOffer" to offer, "canBuy" to offer)
    },
    "GET app/reasons" to { c ->
        c.me()
        @Suppress("UNCHECKED_CAST") val reasons = c.store.settings["reasons"] as? Map<String, List<String>>
        (reasons?.get(c.str("type")) ?: listOf("Fake profile", "Inappropriate content", "Spam", "Harassment", "Other"))
            .mapIndexed { i, d -> mapOf("id" to (i + 1).toString(), "descr" to d) }
    },
    "GET message/replaceWords" to { c -> c.me(); c.store.settings["replaceWords"] ?: emptyMap<String, String>() },
    "GET user/helpCenter" to { c ->
        c.me()
        val user = otherUser(c, c.str("userId"))
        @Suppress("UNCHECKED_CAST") val help = user["helpCenter"] as? Map<String, Any?>
        mapOf("helpContent" to (help?.get("helpContent") ?: ""), "helpType" to ((help?.get("helpType") as? Number)?.toInt() ?: 0))
    },
    "GET app/memberCount" to { c -> c.me(); mapOf("memberCount" to c.store.users.values.count { it["status"] != "inactive" }.toString()) },
    "GET bottle/count" to { c ->
        c.me()
        @Suppress("UNCHECKED_CAST") val bottles = c.store.bag("bottles") { mutableListOf<Json>() } as MutableList<Json>
        mapOf("beachCount" to bottles.count { it["pickedBy"] == null && it["userId"] != c.userId },
            "pickCount" to bottles.count { it["pickedBy"] == c.userId }, "throwCount" to bottles.count { it["userId"] == c.userId })
    },
    "GET message/teamChannel" to { c -> mapOf("ret" to ((c.me()["teamChannel"] as? Number)?.toInt() ?: 1)) },
    "GET app/successStories" to { c -> c.me(); c.store.seedData["successStories"] ?: emptyList<Any>() },
    "GET message/iceBreakers" to { c -> c.me(); c.store.settings["iceBreakers"] ?: emptyList<String>() },
    "GET app/openAd" to { c -> c.me(); c.store.settings["openAd"] ?: emptyMap<String, Any>() },
    "POST app/productFeedback" to { c ->
        c.me()
        val content = c.str("content").trim()
        if (content.isEmpty()) throw ApiError(com.ralrofen.common.net.exception.ErrorCode.UNKNOWN, msg = "Empty feedback")
        val entry: Json = mutableMapOf("id" to UUID.randomUUID().toString(), "userId" to c.userId, "content" to content,
            "created" to System.currentTimeMillis() / 1000)
        c.store.bag("productFeedback") { mutableListOf<Json>() }.add(entry)
        entry.filterKeys { it != "userId" }
    },
)
