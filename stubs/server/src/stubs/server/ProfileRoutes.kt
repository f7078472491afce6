package stubs.server

import java.util.concurrent.ConcurrentHashMap

/** (me, user) pairs: users I keep out of my search results. */
internal fun hiddenFromSearch(c: Call) = c.store.bag("hiddenFromSearch") { ConcurrentHashMap.newKeySet<Pair<String, String>>() }

/** (me, user) -> my private note about that user: note, noteDate (seconds, as text). */
internal fun privateNotes(c: Call) = c.store.bag("privateNotes") { ConcurrentHashMap<Pair<String, String>, Json>() }

/** (owner, viewer) -> private album access: 1 shared, 2 requested (as "photo/privateAlbum" keeps it). */
internal fun albumAccess(c: Call) = c.store.bag("privateAlbumAccess") { HashMap<Pair<String, String>, Int>() }

/** (user, perfect-date idea id) pairs: the ideas each user liked. */
internal fun firstDateLikes(c: Call) = c.store.bag("firstDateLikes") { ConcurrentHashMap.newKeySet<Pair<String, String>>() }

/** (a, b) pairs, both ways: matches that ran out (seed "expiredMatches"); a rematch renews one. */
@Suppress("UNCHECKED_CAST")
internal fun expiredMatches(c: Call) = c.store.bag("expiredMatches") { ConcurrentHashMap.newKeySet<Pair<String, String>>().apply {
    (c.store.seedData["expiredMatches"] as? List<List<String>>).orEmpty().forEach { add(it[0] to it[1]); add(it[1] to it[0]) } } }

/** When my expired match with [userId] ran out: seconds, the seed entry's third item. */
@Suppress("UNCHECKED_CAST")
internal fun expiredMatchTime(c: Call, userId: String): Long =
    (c.store.seedData["expiredMatches"] as? List<List<Any?>>).orEmpty().firstOrNull { setOf(it[0], it[1]) == setOf(c.userId, userId) }
        ?.getOrNull(2).let { (it as? Number)?.toLong() ?: 0L }

/**
 * What the caller's own actions add to another user's profile (for "GET user/profile"):
 * hideFromSearch, liked, likedMe, matched, and the private note with its date.
 */
internal fun profileExtras(c: Call, userId: String): Json {
    val me = c.userId ?: return mutableMapOf()
    val flag = { b: Boolean -> if (b) 1 else 0 }
    val extras: Json = mutableMapOf(
        "hideFromSearch" to flag((me to userId) in hiddenFromSearch(c)),
        "liked" to flag(isLiked(c, me, userId)),
        "likedMe" to flag(isLiked(c, userId, me)),
        "matched" to flag((me to userId) in c.store.matches),
        "matchedExpired" to flag((me to userId) in expiredMatches(c)),
        // one wink (or chat-room invite) to a user; private album access both ways; my photo request
        "canWink" to flag(winks(c).none { it["from"] == me && it["to"] == userId && it["kind"] in setOf("wink", "chatRoomInvite") }),
        "canAccessMyPrivate" to flag(albumAccess(c)[me to userId] == 1),
        "privateAlbumStatus" to (albumAccess(c)[userId to me] ?: 0),
        "hasRequestedPhoto" to flag(me in (c.store.users[userId]?.get("photoRequestedBy") as? List<*>).orEmpty()),
    )
    privateNotes(c)[me to userId]?.let { extras.putAll(it) }
    return extras
}

/** What the member posted (the profile's posts row): momentCnt, blogCnt and hasBlog. */
internal fun postCounts(c: Call, userId: String): Json {
    val blogs = blogBag(c.store).count { it["userId"] == userId }
    return mutableMapOf("momentCnt" to momentCount(c, userId), "blogCnt" to blogs, "hasBlog" to if (blogs > 0) 1 else 0)
}

private fun hideFromSearch(c: Call, hide: Boolean): Any {
    c.me()
    val userId = otherUser(c, c.str("userId"))["userId"].toString()
    if (hide) hiddenFromSearch(c) += c.userId!! to userId else hiddenFromSearch(c) -= c.userId!! to userId
    return mapOf("result" to true)
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. Another user's profile. */
internal val PROFILE_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET user/customizedHobby" to { c ->
        c.me()
        otherUser(c, c.str("userId"))["customizedHobbyList"] ?: emptyList<Any>()
    },
    "GET question/answeredList" to { c ->
        c.me()
        answeredQuestions(c, otherUser(c, c.str("userId")))
    },
    "GET user/wish" to { c ->
        val user = c.fields["userId"]?.takeIf { it.isNotEmpty() && it != "null" }?.let { otherUser(c, it) } ?: c.me()
        user["wishGoal"] ?: mapOf("content" to "")
    },
    "POST user/hideFromSearch" to { c -> hideFromSearch(c, true) },
    "POST user/unHideFromSearch" to { c -> hideFromSearch(c, false) },
    "POST search/hideUser" to { c -> hideFromSearch(c, true) },
    "POST search/unHideUser" to { c -> hideFromSearch(c, false) },
    "POST user/firstDate/like" to { c ->
        c.me()
        val idea = c.str("firstDate[id]")
        if (c.str("firstDate[status]") == "1") firstDateLikes(c) += c.userId!! to idea else firstDateLikes(c) -= c.userId!! to idea
        mapOf("result" to true)
    },
    "POST user/privateNote" to { c ->
        c.me()
        val userId = otherUser(c, c.str("userId"))["userId"].toString()
        val note = c.fields["note"].orEmpty()
        if (note.isEmpty()) privateNotes(c).remove(c.userId!! to userId)
        else privateNotes(c)[c.userId!! to userId] = mutableMapOf("note" to note, "noteDate" to (System.currentTimeMillis() / 1000).toString())
        mapOf("result" to true)
    },
    "POST wink/inviteChatRoom" to { c ->
        c.me()
        val to = otherUser(c, c.str("userId"))
        val now = System.currentTimeMillis() / 1000
        winks(c).add(mutableMapOf("from" to c.userId, "to" to to["userId"].toString(), "kind" to "chatRoomInvite", "time" to now,
            "message" to c.str("message"), "roomId" to c.str("roomId"), "roomName" to c.str("roomName")))
        c.store.notifications.getOrPut(to["userId"].toString()) { mutableListOf() }.add(mutableMapOf(
            "userId" to to["userId"].toString(), "id" to "w${winks(c).size}", "type" to 2, "fromUserId" to c.userId,
            // the app puts the sender's name before the text
            "content" to "invited you to ${c.str("roomName")}", "created" to now
        ))
        keepChatMessage(c.store, c.userId!!, to["userId"].toString(), 7, c.str("message"),
            com.google.gson.Gson().toJson(mapOf("winkChatRoomId" to c.str("roomId"), "roomName" to c.str("roomName"))))
        mapOf("result" to true)
    },
)
