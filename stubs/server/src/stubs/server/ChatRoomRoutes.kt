package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/*
 * Chat rooms. The fixed rooms are "common", "anonymous", "female_group" and "male_group"; a topic
 * room is "topic" with the topic room's id (topic rooms themselves live in the "topicRooms" bag,
 * see CommonViewRoutes).
 *
 * Messages ("chatRoomMessages"): historyId (a growing number, as text), groupType, groupId,
 * senderId, msgTypeId, content, url, anonymousName, anonymousAvatar, reply fields, recalled,
 * created (s). Seeds may hold some under "chatRoomMessages".
 * Members ("chatRoomMembers"): room key -> user id -> last seen (s); opening a room's history puts
 * the caller in it.
 */

private const val ROOM_PAGE_SIZE = 20

/** Someone seen in a room within this many seconds counts as online. */
private const val ONLINE_SECONDS = 15 * 60L

private val FIXED_ROOMS = setOf("common", "anonymous", "female_group", "male_group")

@Suppress("UNCHECKED_CAST")
private fun roomMessages(c: Call) = c.store.bag("chatRoomMessages") {
    (c.store.seedData["chatRoomMessages"] as? List<Map<String, Any?>>).orEmpty()
        .map { it.toMutableMap() }.toMutableList()
}

private fun roomMembers(c: Call) = c.store.bag("chatRoomMembers") { mutableMapOf<String, MutableMap<String, Long>>() }

private fun anonymousNames(c: Call) = c.store.bag("anonymousNames") { mutableMapOf<String, Json>() }

private fun profileRequests(c: Call) = c.store.bag("anonymousProfileRequests") { mutableSetOf<Pair<String, String>>() }

private fun topicRooms(c: Call) = c.store.bag("topicRooms") { mutableListOf<Json>() }

private fun now() = System.currentTimeMillis() / 1000

private fun roomKey(type: String, groupId: String) = if (type == "topic") "topic:$groupId" else type

private fun topicRoom(c: Call, roomId: String): Json =
    synchronized(topicRooms(c)) { topicRooms(c).firstOrNull { it["roomId"] == roomId } }
        ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such topic room")

@Suppress("UNCHECKED_CAST")
private fun topicMembers(room: Json) = room["members"] as MutableSet<String>

/** The ladies' and the men's rooms take only users of that gender (1 male, 2 female). */
private fun checkGenderRoom(c: Call, type: String) {
    val gender = (c.me()["gender"] as? Number)?.toInt() ?: 0
    if (type == "male_group" && gender != 1 || type == "female_group" && gender != 2) {
        throw ApiError(ErrorCode.UNKNOWN, msg = "This chat room is not open to you")
    }
}

/** The sender as the caller may see them. */
private fun sender(c: Call, senderId: String): Json {
    val me = c.userId!!
    val user = c.store.users[senderId] ?: return mutableMapOf("profile" to mapOf("userId" to senderId))
    val hidden = (user["hidden"] as? Number)?.toInt() ?: 0
    val profile = mutableMapOf<String, Any?>(
        "userId" to senderId, "username" to user["username"]?.toString().orEmpty(),
        "avatar" to user["avatar"]?.toString().orEmpty(), "gender" to user["gender"], "age" to user["age"],
        "blockedMe" to if ((senderId to me) in c.store.blocks) "1" else "0",
        "iCanSeePhoto" to if (hidden != 0 && senderId != me) 0 else 1,
        "hidden" to hidden, "hiddenGender" to ((user["hiddenGender"] as? Number)?.toInt() ?: 0),
    )
    return mutableMapOf("profile" to profile)
}

private fun messageRow(c: Call, m: Json, anonymous: Boolean): Json {
    val row = m.filterKeys { it != "senderId" }.toMutableMap()
    val senderId = m["senderId"].toString()
    // In the anonymous room nobody sees who is behind a name, the sender included.
    row["sender"] = if (anonymous && senderId != c.userId) mutableMapOf("profile" to mapOf("userId" to senderId))
    else sender(c, senderId)
    return row
}

/**
 * One page of a room's history, newest first, older than the message id "mid" (the newest page
 * when empty). Messages of users I blocked are left out. The caller is now seen in the room.
 */
private fun history(c: Call, type: String, groupId: String = ""): List<Json> {
    val me = c.me()["userId"].toString()
    val key = roomKey(type, groupId)
    synchronized(roomMembers(c)) { roomMembers(c).getOrPut(key) { mutableMapOf() }[me] = now() }
    val before = c.fields["mid"].orEmpty().toLongOrNull()
    val size = c.int("pageSize", ROOM_PAGE_SIZE)
    val messages = synchronized(roomMessages(c)) {
        roomMessages(c).filter {
            it["groupType"] == type && (type != "topic" || it["groupId"] == groupId) &&
                (me to it["senderId"].toString()) !in c.store.blocks
        }
    }
    return messages
        .sortedByDescending { it["historyId"].toString().toLongOrNull() ?: 0L }
        .filter { before == null || (it["historyId"].toString().toLongOrNull() ?: 0L) < before }
        .take(size)
        .map { messageRow(c, it, type == "anonymous") }
}

/** The members of a room as list rows: who is online now first, then by when they were seen. */
private fun memberRows(c: Call, key: String, ownerId: String?): List<Json> {
    val me = c.userId!!
    val seen = synchronized(roomMembers(c)) { roomMembers(c)[key]?.toMap().orEmpty() }
    val ids = (if (ownerId != null) listOf(ownerId) else emptyList()) + seen.entries
        .sortedByDescending { it.value }.map { it.key }.filter { it != ownerId }
    return ids.distinct().filter { it != me }.mapNotNull { id ->
        val user = c.store.users[id] ?: return@mapNotNull null
        if ((me to id) in c.store.blocks) return@mapNotNull null
        listUser(c, user).apply {
            put("blockedMe", if ((id to me) in c.store.blocks) 1 else 0)
            put("isOwner", id == ownerId)
            put("chatroomOnlineStatus", if (now() - (seen[id] ?: 0L) <= ONLINE_SECONDS) 1 else 0)
        }
    }
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val CHAT_ROOM_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET chatRoom/topicCount" to { c ->
        c.me()
        mapOf("ret" to synchronized(topicRooms(c)) { topicRooms(c).size })
    },
    "GET chatRoom/common/history" to { c -> history(c, "common") },
    "GET chatRoom/anonymous/history" to { c -> history(c, "anonymous") },
    "GET chatRoom/male_group/history" to { c -> checkGenderRoom(c, "male_group"); history(c, "male_group") },
    "GET chatRoom/female_group/history" to { c -> checkGenderRoom(c, "female_group"); history(c, "female_group") },
    "GET chatRoom/topic/history" to { c ->
        c.me()
        val room = topicRoom(c, c.str("groupId"))
        history(c, "topic", room["roomId"].toString())
    },
    "GET chatRoom/anonymous/name" to { c ->
        val me = c.me()["userId"].toString()
        synchronized(anonymousNames(c)) {
            anonymousNames(c).getOrPut(me) {
                val taken = anonymousNames(c).values.map { it["anonymousName"] }.toSet()
                val name = ANONYMOUS_NAMES.firstOrNull { it !in taken }
                    ?: "${ANONYMOUS_NAMES[anonymousNames(c).size % ANONYMOUS_NAMES.size]} ${anonymousNames(c).size + 1}"
                mutableMapOf("anonymousName" to name, "anonymousAvatar" to "")
            }
        }
    },
    "POST chatRoom/anonymous/requestProfile" to { c ->
        val me = c.me()["userId"].toString()
        val other = otherUser(c, c.str("userId"))["userId"].toString()
        if (other == me) throw ApiError(ErrorCode.UNKNOWN, msg = "That is you")
        // The first request tells the other user in a notification (type 25), which they answer.
        if (synchronized(profileRequests(c)) { profileRequests(c).add(me to other) }) {
            c.store.notifications.getOrPut(other) { mutableListOf() }.add(mutableMapOf(
                "userId" to other, "id" to "a${profileRequests(c).size}", "type" to 25, "fromUserId" to me,
                "content" to "asks to see the profile behind ${c.fields["anonymousName"].orEmpty()}", "created" to now(),
            ))
        }
        mapOf("result" to 1)
    },
    "GET chatRoom/onlineMembers" to { c ->
        c.me()
        // A fixed room's group id is its type; an unknown or empty id is the common room.
        val groupId = c.fields["groupId"].orEmpty()
        val key = if (groupId in FIXED_ROOMS) groupId else "common"
        page(memberRows(c, key, null), c.int("page", 1), c.int("pageSize", ROOM_PAGE_SIZE))
    },
    "GET topicRoom/members" to { c ->
        c.me()
        val room = topicRoom(c, c.str("roomId"))
        val ownerId = room["ownerId"]?.toString()
        // Members of a topic room are those who joined it; when each was last seen decides who is online.
        val key = roomKey("topic", room["roomId"].toString())
        synchronized(roomMembers(c)) {
            val seen = roomMembers(c).getOrPut(key) { mutableMapOf() }
            topicMembers(room).forEach { seen.putIfAbsent(it, 0L) }
            seen.keys.retainAll(topicMembers(room))
        }
        page(memberRows(c, key, ownerId), c.int("page", 1), c.int("pageSize", ROOM_PAGE_SIZE))
    },
    "GET topicRoom/joined" to { c ->
        val me = c.me()["userId"].toString()
        val rooms = synchronized(topicRooms(c)) {
            topicRooms(c).filter { me in topicMembers(it) && it["ownerId"] != me }
        }
        page(rooms.sortedByDescending { (it["order_value"] as Number).toInt() }.map { room ->
            mutableMapOf(
                "roomId" to room["roomId"], "ownerId" to room["ownerId"], "title" to room["title"],
                "description" to room["description"], "coverId" to room["coverId"],
                "order_value" to room["order_value"], "total" to topicMembers(room).size,
                "totalJoined" to topicMembers(room).size, "joined" to true, "hasNew" to 0,
            )
        }, c.int("page", 1), c.int("pageSize", ROOM_PAGE_SIZE))
    },
    "POST companion/invite" to { c ->
        val me = c.me()["userId"].toString()
        val invitee = otherUser(c, c.str("userId"))["userId"].toString()
        if (invitee == me) throw ApiError(ErrorCode.UNKNOWN, msg = "That is you")
        val invites = c.store.bag("companionInvites") { mutableSetOf<Triple<String, String, String>>() }
        val event = synchronized(companions(c)) { companions(c).firstOrNull { it["companionId"] == c.str("companionId") } }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This event is gone")
        // (event, who invited, who is invited); the first invite puts them on the event's invites and in our chat
        if (synchronized(invites) { invites.add(Triple(c.str("companionId"), me, invitee)) } &&
            invitee !in (event["attendees"] as? Set<*>).orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            (event.getOrPut("invites") { mutableSetOf<String>() } as MutableSet<String>) += invitee
            keepChatMessage(c.store, me, invitee, 48, "Invited you to \"${event["title"]}\"",
                companyInfo = event.filterKeys { it in setOf("companionId", "title", "type", "destination", "departureTime", "expectedTime") } + ("joinStatus" to 0))
        }
        mapOf("result" to true)
    },
    "GET topicRoom/search" to { c ->
        c.me()
        val name = c.str("name").trim()
        if (name.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Type what to search for")
        val found = synchronized(topicRooms(c)) {
            topicRooms(c).filter {
                it["title"].toString().contains(name, true) || it["description"].toString().contains(name, true)
            }
        }.sortedByDescending { (it["order_value"] as Number).toInt() }
        mapOf("list" to page(found.map { topicRow(c, it) }, c.int("page", 1), c.int("pageSize", ROOM_PAGE_SIZE)), "total" to found.size)
    },
    "POST chatRoom/report" to { c ->
        val me = c.me()["userId"].toString()
        val ids = c.str("messageIds").split(",").filter { it.isNotBlank() }.toSet()
        if (ids.isEmpty() || ids.size > 20) throw ApiError(ErrorCode.UNKNOWN, msg = "Pick 1 to 20 messages")
        if (c.str("reasons").isBlank()) throw ApiError(ErrorCode.UNKNOWN, msg = "Pick a reason")
        // A fixed room's group id is its type, a topic room's its room id; empty: any room.
        val groupId = c.fields["groupId"].orEmpty()
        val picked = synchronized(roomMessages(c)) { roomMessages(c).filter { it["historyId"].toString() in ids } }
        if (picked.size != ids.size || groupId.isNotEmpty() &&
            picked.any { groupId != (if (it["groupType"] == "topic") it["groupId"] else it["groupType"]) }
        ) throw ApiError(ErrorCode.UNKNOWN, msg = "No such message in this chat room")
        val reports = c.store.bag("chatRoomReports") { mutableListOf<Json>() }
        synchronized(reports) {
            reports += mutableMapOf(
                "reporter" to me, "groupId" to groupId, "messageIds" to ids.toList(), "reasons" to c.str("reasons"),
                "content" to c.fields["content"].orEmpty(), "created" to now(),
            )
        }
        mapOf("result" to 1)
    },
    "POST topicRoom/quit" to { c ->
        val me = c.me()["userId"].toString()
        val room = topicRoom(c, c.str("roomId"))
        if (room["ownerId"] == me) throw ApiError(ErrorCode.UNKNOWN, msg = "The owner cannot quit; dismiss the room instead")
        val left = synchronized(topicRooms(c)) { topicMembers(room).remove(me) }
        synchronized(roomMembers(c)) { roomMembers(c)[roomKey("topic", room["roomId"].toString())]?.remove(me) }
        mapOf("result" to left)
    },
)

private val ANONYMOUS_NAMES = listOf(
    "Blue Heron", "Quiet Fox", "Amber Owl", "Silver Hare", "Misty Lynx", "Golden Finch",
    "Velvet Otter", "Crimson Wren", "Jade Falcon", "Ivory Swan", "Copper Deer", "Coral Seal",
)
