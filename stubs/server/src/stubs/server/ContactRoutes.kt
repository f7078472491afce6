package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/*
 * Contacts tab: likes me, my likes, viewed me, and what the lists can do to a row (like back,
 * delete, pin, unlock with a coin, rematch, unmatch). Likes are the "likes" bag (SparkRoutes.kt),
 * views are Store.views (viewer, viewed), matches Store.matches. The tab's own state:
 *  - "contactHidden": rows removed from a list, "<list>:<me>:<other>" (list = likedMe | viewedMe);
 *  - "contactPins": likes-me rows pinned to the top, "<me>:<other>" -> time (ms);
 *  - "contactCoins": rows unlocked with a coin, "<type>:<me>:<other>" (type 2 likes me, 3 viewed me).
 * A row is "new" until its badge was cleared (badge/delete, the "badgeSeen" bag of MainRoutes.kt).
 */

private fun hidden(c: Call) = c.store.bag("contactHidden") { mutableSetOf<String>() }

private fun pins(c: Call) = c.store.bag("contactPins") { mutableMapOf<String, Long>() }

private fun coins(c: Call) = c.store.bag("contactCoins") { mutableSetOf<String>() }

/** Ids already seen under a badge counter (see MainRoutes.kt), "*" = all. */
@Suppress("UNCHECKED_CAST")
private fun seenIds(c: Call, key: String): Set<String> =
    c.store.bag("badgeSeen") { mutableMapOf<String, MutableMap<String, MutableSet<String>>>() }[c.userId!!]?.get(key).orEmpty()

private fun isNew(c: Call, key: String, id: String): Int = seenIds(c, key).let { if ("*" in it || id in it) 0 else 1 }

/** Users the caller may see in a list: active and no block either way. */
private fun visible(c: Call, id: String): Json? {
    val u = c.store.users[id] ?: return null
    if (u["status"] == "inactive" || (id to c.userId) in c.store.blocks || (c.userId to id) in c.store.blocks) return null
    return u
}

private fun matched(c: Call, id: String) = (c.userId!! to id) in c.store.matches

/** A list row: the list fields plus what the contact rows show. */
private fun row(c: Call, u: Json, coinType: Int): Json {
    val me = c.userId!!
    val id = u["userId"].toString()
    return listUser(c, u).apply {
        put("cropInfo", "")
        put("photoCnt", (u["photos"] as? List<*>)?.size ?: 0)
        put("isOnline", u["isOnline"] == true)
        put("isOnLineRecently", u["isOnLineRecently"] == true)
        put("likedMe", if (isLiked(c, id, me)) 1 else 0)
        put("isLiked", if (isLiked(c, me, id)) 1 else 0)
        // One wink per user: none sent yet.
        put("canWink", if (winks(c).any { it["from"] == me && it["to"] == id && it["kind"] == "wink" }) 0 else 1)
        put("usedCoin", if ("$coinType:$me:$id" in coins(c)) 1 else 0)
        put("topTime", pins(c)["$me:$id"] ?: 0L)
        put("blockedMe", 0)
        put("matchedExpired", 0)
        listOf("disability", "verifiedIncome", "approvedIdea").forEach { k -> u[k]?.let { put(k, it) } }
    }
}

private fun countryOf(u: Json?): String? = ((u?.get("location") as? Map<*, *>)?.get("countryId"))?.toString()?.takeIf { it.isNotEmpty() }

/** 0 for users in my country (nearest), 1 for the others. */
private fun distanceRank(c: Call, u: Json): Int = if (countryOf(u) != null && countryOf(u) == countryOf(c.me())) 0 else 1

private fun onlineRank(u: Json): Int = when {
    u["isOnline"] == true -> 0
    u["isOnLineRecently"] == true -> 1
    else -> 2
}

/** Users who like me (newest like first unless [sort] says otherwise), pinned ones on top. */
private fun likedMe(c: Call): List<Json> {
    val me = c.userId!!
    val likers = likes(c).filter { it["to"] == me && it["kind"] == "like" && "likedMe:$me:${it["from"]}" !in hidden(c) }
        .sortedByDescending { (it["time"] as? Number)?.toLong() ?: 0L }
        .mapNotNull { l -> visible(c, l["from"].toString()) }
    val sorted = when (c.fields["sort"]) {
        "distance" -> likers.sortedBy { distanceRank(c, it) }
        "online" -> likers.sortedBy { onlineRank(it) }
        else -> likers
    }.sortedByDescending { pins(c)["$me:${it["userId"]}"] ?: 0L }
    return sorted.map { u -> row(c, u, 2).apply { put("new", isNew(c, "likedMeWithoutMatched", u["userId"].toString())) } }
}

/** Users who viewed me: most recent view first, or most views, or nearest. */
private fun viewedMe(c: Call): List<Json> {
    val me = c.userId!!
    val views = synchronized(c.store.views) { c.store.views.toList() }.filter { it.second == me && "viewedMe:$me:${it.first}" !in hidden(c) }
    val counts = views.groupingBy { it.first }.eachCount()
    val recent = views.map { it.first }.asReversed().distinct()
    val viewers = recent.mapNotNull { visible(c, it) }
    val sorted = when (c.fields["sort"]) {
        "count" -> viewers.sortedByDescending { counts[it["userId"].toString()] ?: 0 }
        "distance" -> viewers.sortedBy { distanceRank(c, it) }
        else -> viewers
    }
    return sorted.map { u ->
        val id = u["userId"].toString()
        row(c, u, 3).apply {
            put("visitedMeCnt", counts[id] ?: 0)
            put("new", isNew(c, "newVisitedMe", id))
        }
    }
}

/** Users I like (newest first); type 1 leaves out those I have matched. */
private fun myLikes(c: Call): List<Json> {
    val me = c.userId!!
    val onlyUnmatched = c.int("type", 1) == 1
    return likes(c).filter { it["from"] == me && it["kind"] == "like" }
        .sortedByDescending { (it["time"] as? Number)?.toLong() ?: 0L }
        .mapNotNull { visible(c, it["to"].toString()) }
        .filter { !onlyUnmatched || !matched(c, it["userId"].toString()) }
        .map { row(c, it, 0) }
}

private fun member(u: Json) = ((u["member"] as? Number)?.toInt() ?: 0) > 0

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val CONTACT_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET contact/likedMe" to { c -> c.me(); page(likedMe(c), c.int("page", 1), c.int("pageSize", 20)) },
    "GET contact/myLikes" to { c -> c.me(); page(myLikes(c), c.int("page", 1), c.int("pageSize", 20)) },
    "GET contact/viewedMe" to { c -> c.me(); page(viewedMe(c), c.int("page", 1), c.int("pageSize", 20)) },
    "POST contact/likedMe/delete" to { c -> c.me(); mapOf("result" to hidden(c).add("likedMe:${c.userId}:${c.str("userId")}")) },
    "POST contact/viewedMe/delete" to { c ->
        c.me()
        val other = c.str("userId")
        mapOf("result" to hidden(c).add("viewedMe:${c.userId}:$other"))
    },
    "POST contact/likedMe/pin" to { c ->
        c.me()
        val other = c.str("userId")
        if (!isLiked(c, other, c.userId!!)) throw ApiError(ErrorCode.ERROR_USER_IS_UNAVAILABLE)
        pins(c)["${c.userId}:$other"] = System.currentTimeMillis()
        mapOf("result" to true)
    },
    "POST contact/likedMe/unpin" to { c -> c.me(); mapOf("result" to (pins(c).remove("${c.userId}:${c.str("userId")}") != null)) },
    // Spends one of my coins to unlock a row of a list I may not see in full (not a member).
    "POST contact/useCoin" to { c ->
        val me = c.me()
        val other = c.str("userId")
        val key = "${c.int("type")}:${c.userId}:$other"
        if (key !in coins(c)) {
            val left = (me["coins"] as? Number)?.toInt() ?: 0
            if (left <= 0) throw ApiError(ErrorCode.UNKNOWN, msg = "You have no coins left.")
            me["coins"] = left - 1
            coins(c) += key
        }
        mapOf("result" to true)
    },
    // Renews the match with userId (members only): my like again, and a match when the like is mutual or the match ran out.
    "POST match/rematch" to { c ->
        val me = c.me()
        if (!member(me)) throw ApiError(ErrorCode.UNKNOWN, msg = "Upgrade to rematch.")
        val myId = c.userId!!
        val other = otherUser(c, c.str("userId"))["userId"].toString()
        if (!isLiked(c, myId, other)) {
            likes(c).removeAll { it["from"] == myId && it["to"] == other }
            likes(c).add(mutableMapOf("from" to myId, "to" to other, "kind" to "like", "source" to "rematch",
                "time" to System.currentTimeMillis() / 1000, "day" to java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString()))
        }
        if (isLiked(c, other, myId) || (myId to other) in expiredMatches(c)) {
            c.store.matches += myId to other
            c.store.matches += other to myId
            expiredMatches(c) -= setOf(myId to other, other to myId)
        }
        mapOf("result" to true)
    },
    // Ends the match with userId: the match goes both ways and my like of the user is taken back.
    "POST match/unmatch" to { c ->
        c.me()
        val myId = c.userId!!
        val other = c.str("userId")
        val was = c.store.matches.remove(myId to other)
        c.store.matches.remove(other to myId)
        likes(c).removeAll { it["from"] == myId && it["to"] == other }
        mapOf("result" to was)
    },
)
