package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/**
 * The caller's own state of each conversation, keyed by (me, partner): "topTime" (pinned at, s),
 * "deletedAt" (the conversation was removed from my list at, s; a newer message brings it back).
 */
private fun chatState(c: Call) = c.store.bag("chatState") { mutableMapOf<Pair<String, String>, Json>() }

private fun roomId(a: String, b: String): String {
    val x = a.toLongOrNull()
    val y = b.toLongOrNull()
    val aFirst = if (x != null && y != null) x <= y else a <= b
    return if (aFirst) "${a}_$b" else "${b}_$a"
}

private fun num(v: Any?): Long = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull() ?: 0L

/**
 * One conversation row of [me] with [other] (ChatUsersListEntity), or null when it is not in my
 * list: nothing to show (no match, no message) or I removed it and nothing newer came.
 */
private fun conversation(c: Call, me: String, other: Json): Json? {
    val otherId = other["userId"].toString()
    if ((me to otherId) in c.store.blocks) return null
    // The team channel is in every list, its welcome the first message (type 46).
    val team = other === c.store.teamChannel
    val matched = (me to otherId) in c.store.matches
    val messages = httpMessages(c).filter {
        (it["from"] == me && it["to"] == otherId) || (it["from"] == otherId && it["to"] == me)
    }
    if (!matched && messages.isEmpty() && !team) return null
    val state = chatState(c)[me to otherId]
    val deletedAt = num(state?.get("deletedAt"))
    val last = messages.maxByOrNull { num(it["time"]) }
    if (state?.containsKey("deletedAt") == true && (last == null || num(last["time"]) <= deletedAt)) return null
    val topTime = num(state?.get("topTime"))
    // A message to me is unread until the chat marks it read (readBy = my id).
    val unread = messages.count { it["to"] == me && num(it["time"]) > deletedAt && it["readBy"] != me }
    return listUser(c, other).apply {
        put("roomId", roomId(me, otherId))
        put("status", 1)
        put("blockedMe", if ((otherId to me) in c.store.blocks) 1 else 0)
        put("hiddenGender", other["hiddenGender"] ?: 0)
        put("liked", if (matched) 1 else 0)
        put("likedMe", if (matched) 1 else 0)
        put("lastMessage", last?.get("message")?.toString() ?: if (team) other["welcome"].toString() else "")
        put("lastMessageSenderId", last?.get("from")?.toString() ?: if (team) otherId else "")
        put("lastHistoryId", last?.let { "m${httpMessages(c).indexOf(it) + 1}" }.orEmpty())
        put("messageType", if (team) "46" else last?.get("type")?.toString() ?: "6")
        // subscribed (message/teamChannel, on unless turned off): only then it can be pinned or deleted
        if (team) put("teamChannelIsOpen", if (((c.store.users[me]?.get("teamChannel") as? Number)?.toInt() ?: 1) == 1) "1" else "0")
        put("x_info", last?.get("x_info")?.toString().orEmpty())
        put("created", num(last?.get("time") ?: other["created"].takeIf { team }))
        put("lastMessageCreated", num(last?.get("time") ?: other["created"].takeIf { team }))
        put("newMessageCnt", unread)
        put("realChat", if (messages.any { it["from"] == me } && messages.any { it["from"] == otherId }) 1 else 0)
        put("topTime", topTime)
        put("isPinUp", topTime > 0)
        put("canWink", if (winks(c).none { it["from"] == me && it["to"] == otherId && it["kind"] == "wink" }) 1 else 0)
        // the partner's access to my private album: 1 shared, 2 asked, 3 refused (PhotoRoutes' privateAlbumAccess)
        put("canAccessMyPrivate", c.store.bag("privateAlbumAccess") { HashMap<Pair<String, String>, Int>() }[me to otherId] ?: 0)
    }
}

/** My conversations, pinned first (newest pin on top), then by the last message, newest first. */
private fun conversations(c: Call): List<Json> {
    val me = c.me()["userId"].toString()
    val partners = (c.store.matches.filter { it.first == me }.map { it.second } +
            httpMessages(c).filter { it["from"] == me }.map { it["to"].toString() } +
            httpMessages(c).filter { it["to"] == me }.map { it["from"].toString() }).toSet() - me
    return (partners.mapNotNull { id -> c.store.users[id]?.takeIf { it["status"] != "inactive" } } + listOfNotNull(c.store.teamChannel))
        .mapNotNull { conversation(c, me, it) }
        .sortedWith(compareByDescending<Json> { num(it["topTime"]) }.thenByDescending { num(it["lastMessageCreated"]) })
}

/** The partner of one of my conversations, or an error when I have none with [userId]. */
private fun partner(c: Call, userId: String): Json {
    val other = c.store.userOrTeam(userId) ?: throw ApiError(ErrorCode.ERROR_USER_IS_UNAVAILABLE)
    conversation(c, c.userId!!, other) ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No conversation with this user.")
    return other
}

private const val PAGE_SIZE = 20

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val MESSAGE_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET chat/users" to { c ->
        val rows = page(conversations(c), c.int("page", 1), PAGE_SIZE)
        val room = c.fields["groupRoomId"].orEmpty()
        if (room.isNotEmpty()) {
            val invited = c.store.bag("topicRoomInvites") { mutableSetOf<Pair<String, String>>() }
            rows.forEach { it["invitedRoom"] = if ((room to it["userId"].toString()) in invited) 1 else 0 }
        }
        rows
    },
    "GET chat/user" to { c ->
        val me = c.me()["userId"].toString()
        val other = otherUser(c, c.str("userId"))
        conversation(c, me, other) ?: listUser(c, other).apply {
            put("roomId", roomId(me, other["userId"].toString()))
            put("status", 1)
        }
    },
    "GET chat/users/search" to { c ->
        val name = c.str("username").trim()
        page(conversations(c).filter { it["username"].toString().contains(name, ignoreCase = true) }, c.int("page", 1), PAGE_SIZE)
    },
    "POST chat/setTop" to { c ->
        val me = c.me()
        if (((me["member"] as? Number)?.toInt() ?: 0) <= 0) throw ApiError(ErrorCode.UNKNOWN, msg = "Pinning is for premium members.")
        val other = partner(c, c.str("userId"))
        chatState(c).getOrPut(me["userId"].toString() to other["userId"].toString()) { mutableMapOf() }["topTime"] = System.currentTimeMillis() / 1000
        mapOf("result" to true)
    },
    "POST chat/cancelTop" to { c ->
        val me = c.me()["userId"].toString()
        val other = partner(c, c.str("userId"))
        chatState(c)[me to other["userId"].toString()]?.remove("topTime")
        mapOf("result" to true)
    },
    "POST chat/delete" to { c ->
        val me = c.me()["userId"].toString()
        val other = partner(c, c.str("userId"))
        val state = chatState(c).getOrPut(me to other["userId"].toString()) { mutableMapOf() }
        state["deletedAt"] = System.currentTimeMillis() / 1000
        state.remove("topTime")
        mapOf("result" to true)
    },
    // Chat backgrounds: the system ones (seed "chatBackgrounds") and the pictures sent as a chat
    // theme (message type 30). With userId + attachId: the theme that user sent with that attachment.
    "GET chat/backgrounds" to { c ->
        val me = c.me()["userId"].toString()
        fun theme(m: Json): Json = mutableMapOf("attachId" to m["attachId"], "url" to m["url"], "type" to 99, "backgroundId" to m["attachId"])
        val themes = httpMessages(c).filter { it["type"]?.toString() == "30" && !(it["attachId"] as? String).isNullOrEmpty() }
        val userId = c.fields["userId"].orEmpty()
        if (userId.isNotEmpty()) {
            themes.filter { it["from"] == userId && it["attachId"] == c.fields["attachId"] && (it["to"] == me || userId == me) }
                .takeLast(1).map { theme(it) }
        } else {
            @Suppress("UNCHECKED_CAST")
            val system = (c.store.seedData["chatBackgrounds"] as? List<Map<String, Any?>>).orEmpty().map { it.toMutableMap().apply { putIfAbsent("type", 1) } }
            // with the backgrounds I uploaded (ChatThemeRoutes)
            (system + customChatBackgrounds(c).map { it.toMutableMap() } + themes.filter { it["from"] == me }.map { theme(it) }).distinctBy { it["attachId"] }
        }
    },
    // The stand-in server sends no pushes, so there is nothing to hold back.
    "POST chat/offlinePush" to { c ->
        c.me()
        mapOf("result" to true)
    },
    // A video call between two people (ws helper): kept in store.bag("videoChats").
    "POST chat/saveVideoChat" to { c ->
        val me = c.me()["userId"].toString()
        val sender = c.str("sender")
        val receiver = c.str("receiver")
        if (me != sender && me != receiver) throw ApiError(ErrorCode.UNKNOWN, msg = "Not your call.")
        otherUser(c, if (me == sender) receiver else sender)
        c.store.bag("videoChats") { mutableListOf<Json>() }
            .add(mutableMapOf("sender" to sender, "receiver" to receiver, "time" to System.currentTimeMillis() / 1000))
        mapOf("result" to true)
    },
    // The sticker panel's GIF categories (ws helper): seed "tenorCategories", else these tags.
    "GET chat/tenorCategories" to { c ->
        c.me()
        c.store.seedData["tenorCategories"] ?: mapOf("tags" to listOf("happy", "love", "hello", "thank you", "funny", "sad", "dance", "yes")
            .map { mapOf("searchterm" to it) })
    },
    // The one-to-one chat (chat helper): my messages with "profId", newest first ("offset" a
    // "page"), as the chat shows them; reading them marks the partner's messages to me read
    // (readBy), unless "report" is 1 (picking messages for a report).
    "GET chat/history" to { c ->
        val me = c.me()["userId"].toString()
        val other = otherUser(c, c.str("profId"))["userId"].toString()
        val all = httpMessages(c)
        val mine = all.withIndex().filter { (_, m) ->
            (m["from"] == me && m["to"] == other) || (m["from"] == other && m["to"] == me)
        }
        if (c.int("report", 0) != 1) mine.forEach { (_, m) -> if (m["to"] == me) m["readBy"] = me }
        val rows = mine.sortedWith(compareByDescending<IndexedValue<Json>> { num(it.value["time"]) }.thenByDescending { it.index })
            .map { (i, m) ->
                val typeId = m["type"]?.toString()?.toIntOrNull() ?: 1
                mutableMapOf<String, Any?>(
                    "historyId" to "m${i + 1}", "messageId" to "m${i + 1}", "messageType" to typeId, "typeId" to typeId,
                    "content" to m["message"]?.toString().orEmpty(), "url" to m["url"]?.toString().orEmpty(),
                    "attachId" to m["attachId"]?.toString().orEmpty(), "duration" to num(m["duration"]),
                    "x_info" to m["x_info"]?.toString().orEmpty(), "fromUid" to m["from"], "userId" to m["to"],
                    "roomId" to roomId(me, other), "localId" to m["localId"]?.toString().orEmpty(),
                    "created" to num(m["time"]), "time" to num(m["time"]), "recalled" to num(m["recalled"]),
                    "status" to if (m["readBy"] == m["to"]) 5 else 2,
                    // a reply carries what it answers (x_info); a reaction who made it
                    "replyInfo" to ((if (typeId == 35) runCatching { com.google.gson.Gson().fromJson(m["x_info"].toString(), Map::class.java) }.getOrNull() else null) ?: emptyMap<String, Any?>()),
                    "reactionType" to num(m["reactionType"]),
                    // an event invite (48) carries the event
                    "companyInfo" to m["companyInfo"],
                    "canWink" to if (winks(c).none { it["from"] == me && it["to"] == other && it["kind"] == "wink" }) 1 else 0,
                    "reactionInfo" to if (num(m["reactionType"]) > 0) listOf(mapOf("reacted" to if (m["reactedBy"] == me) 1 else 0,
                        "total" to 1, "type" to num(m["reactionType"]))) else emptyList(),
                )
            }
        page(rows, c.int("page", 1), c.int("offset", PAGE_SIZE))
    },
    // The chat with "userId" is open: the messages they sent me are read.
    "POST chat/read" to { c ->
        val me = c.me()["userId"].toString()
        val other = otherUser(c, c.str("userId"))["userId"].toString()
        httpMessages(c).filter { it["from"] == other && it["to"] == me }.forEach { it["readBy"] = me }
        mapOf("result" to true)
    },
    // A burn-after-reading picture "messageId" is opened: 1 the first time each side opens it.
    "GET chat/boltMessage" to { c ->
        val me = c.me()["userId"].toString()
        val m = httpMessages(c).getOrNull((c.str("messageId").removePrefix("m").toIntOrNull() ?: 0) - 1)
            ?.takeIf { it["from"] == me || it["to"] == me } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such message")
        @Suppress("UNCHECKED_CAST")
        val readBy = m.getOrPut("boltReadBy") { mutableListOf<String>() } as MutableList<String>
        if (me in readBy) throw ApiError(ErrorCode.ERROR_IM_BOLT_HAS_BEEN_READ)
        readBy += me
        mapOf("result" to 1)
    },
    // My answer to "userId"'s request to see my private album (PhotoRoutes' privateAlbumAccess):
    // 1 granted, 3 refused.
    "POST chat/privateAlbum/accept" to { c -> answerAlbumRequest(c, 1) },
    "POST chat/privateAlbum/reject" to { c -> answerAlbumRequest(c, 3) },
    // The "where did you hear of us" survey (seed "surveyQuestions"); joined once answers were
    // kept in store.bag("surveyAnswers").
    "GET survey/questions" to { c ->
        c.me()
        c.store.seedData["surveyQuestions"] ?: emptyList<Any>()
    },
    "GET survey/joined" to { c ->
        val me = c.me()["userId"].toString()
        mapOf("result" to (me in c.store.bag("surveyAnswers") { mutableMapOf<String, Any?>() }))
    },
)

private fun answerAlbumRequest(c: Call, status: Int): Any {
    val me = c.me()["userId"].toString()
    val other = otherUser(c, c.str("userId"))["userId"].toString()
    val access = c.store.bag("privateAlbumAccess") { HashMap<Pair<String, String>, Int>() }
    if (access[me to other] != 2) throw ApiError(ErrorCode.UNKNOWN, msg = "No request to answer")
    access[me to other] = status
    // A granted request reaches the requester in our chat ("accepted private album request", 9).
    if (status == 1) keepChatMessage(c.store, me, other, 9, "[Private album shared]")
    return mapOf("result" to true)
}
