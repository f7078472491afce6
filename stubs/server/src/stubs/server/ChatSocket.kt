package stubs.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.net.exception.ErrorCode
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/*
 * The chat socket: "ws?token=<session token>" on the same server. Frames are JSON objects with a
 * "type" (the app's MessageTypeEnum values).
 *
 * On opening, the server sends {"type":"connected", imClientId, userId} and then
 * {"type":"group_uids", groupId, maleGroupId, femaleGroupId, anonymousGroupId, chatroomStatus}.
 *
 * One-to-one ("say"): the receiver (toUid / toUserId / to), the message type id (messageTypeId /
 * msgTypeId / typeId), the text (messageContent / content / text), localId, url (messageUrl / url),
 * attachId, duration, x_info (x_info / xInfo / extra). It is kept in store.bag("messages") (from, to,
 * type, message, x_info, time: the shape MessageRoutes reads, plus messageId "m<n>", localId, url,
 * attachId, duration) and sent as a "say" frame to the open sockets of both people. A "say" that
 * names an existing messageId of the two (a video-call state) updates that message instead; one with
 * neither text nor url is refused. The picture check has no image model here: while the setting
 * "flagPictures" is on (test code sets it), a picture (type 2) is held back with an "error" that
 * names a detectId and the picture's url; sent again with that detectId, it goes through.
 * "recall" (messageId) takes back one's own message; "reaction" (messageId, reactionType / reaction, status / active 2 =
 * removed) marks one. Refusals come back as {"type":"error", code, message, localId}.
 *
 * Chat rooms ("say_to_group", "say_to_anonymous_group": group_type, group_id, content,
 * msg_type_id, anonymous_name/avatar, reply_* fields) are kept in store.bag("chatRoomMessages") as
 * ChatRoomRoutes keeps them and sent to the open sockets of the room's members; "join_group" makes
 * the caller a member; "recall" with group_type + msg_id takes a room message back;
 * "set_group_status" (chatroom_status) sets the caller's room status for everyone in the rooms.
 */

private val gson = Gson()
private val frameType = object : TypeToken<HashMap<String, Any?>>() {}.type

/** Open sockets by user id. */
private fun sockets(store: Store) = store.bag("chatSockets") { ConcurrentHashMap<String, MutableSet<WebSocket>>() }

/** Chat-room status by user id: 0 away, 1 online, 2 invisible. */
private fun roomStatus(store: Store) = store.bag("chatRoomStatus") { ConcurrentHashMap<String, Int>() }

@Suppress("UNCHECKED_CAST")
private fun roomMessages(store: Store) = store.bag("chatRoomMessages") {
    (store.seedData["chatRoomMessages"] as? List<Map<String, Any?>>).orEmpty()
        .map { it.toMutableMap() }.toMutableList()
}

private fun roomMembers(store: Store) = store.bag("chatRoomMembers") { mutableMapOf<String, MutableMap<String, Long>>() }

private fun topicRooms(store: Store) = store.bag("topicRooms") { mutableListOf<Json>() }

private fun now() = System.currentTimeMillis() / 1000

private fun roomKey(type: String, groupId: String) = if (type == "topic") "topic:$groupId" else type

private fun roomId(a: String, b: String): String {
    val x = a.toLongOrNull()
    val y = b.toLongOrNull()
    val aFirst = if (x != null && y != null) x <= y else a <= b
    return if (aFirst) "${a}_$b" else "${b}_$a"
}

private fun fieldText(frame: Map<String, Any?>, vararg keys: String): String =
    keys.firstNotNullOfOrNull { k -> frame[k]?.let { if (it is Double && it == Math.floor(it)) it.toLong().toString() else it.toString() } }.orEmpty()

private fun fieldInt(frame: Map<String, Any?>, vararg keys: String): Int =
    keys.firstNotNullOfOrNull { k -> (frame[k] as? Number)?.toInt() ?: frame[k]?.toString()?.toIntOrNull() } ?: 0

/** Sends [frame] to every open socket of [userId]. */
private fun push(store: Store, userId: String, frame: Map<String, Any?>) {
    val json = gson.toJson(frame.filterValues { it != null })
    sockets(store)[userId]?.toList()?.forEach { it.send(json) }
}

/**
 * Keeps a message [from] -> [to] that an HTTP call makes (a wink, a chat-room invite) as the socket
 * keeps messages, and sends it to both people's open sockets.
 */
internal fun keepChatMessage(store: Store, from: String, to: String, typeId: Int, content: String, xInfo: String = "", companyInfo: Any? = null) {
    val messages = httpMessages(Call(store, emptyMap(), null))
    val time = now()
    messages.add(mutableMapOf("from" to from, "to" to to, "type" to typeId.toString(), "message" to content, "x_info" to xInfo,
        "time" to time, "localId" to "", "url" to "", "attachId" to "", "duration" to 0, "companyInfo" to companyInfo))
    val sender = store.users[from].orEmpty()
    val frame = mapOf("type" to "say", "messageId" to "m${messages.size}", "fromUid" to from, "toUid" to to, "roomId" to roomId(from, to),
        "typeId" to typeId, "content" to content, "x_info" to xInfo, "time" to time, "created" to time, "status" to 1,
        "userId" to from, "username" to sender["username"], "avatar" to sender["avatar"], "companyInfo" to companyInfo)
    push(store, from, frame)
    if (to != from) push(store, to, frame)
}

/** The upgrade answer for "ws?token=...": 401 for an unknown token. */
internal fun chatSocketAnswer(store: Store, token: String?): MockResponse {
    val userId = token?.let { store.tokens[it] } ?: return MockResponse().setResponseCode(401)
    return MockResponse().withWebSocketUpgrade(ChatSocket(store, userId))
}

/** One client's socket, for [userId]. */
private class ChatSocket(private val store: Store, private val userId: String) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        sockets(store).getOrPut(userId) { ConcurrentHashMap.newKeySet() }.add(webSocket)
        webSocket.send(gson.toJson(mapOf("type" to "connected", "imClientId" to UUID.randomUUID().toString(), "userId" to userId)))
        val status = roomStatus(store)[userId] ?: 1
        webSocket.send(gson.toJson(mapOf(
            "type" to "group_uids", "groupId" to "common", "maleGroupId" to "male_group",
            "femaleGroupId" to "female_group", "anonymousGroupId" to "anonymous", "chatroomStatus" to status,
        )))
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val frame: Map<String, Any?> = try {
            gson.fromJson<Map<String, Any?>>(text, frameType) ?: return
        } catch (e: RuntimeException) {
            return
        }
        synchronized(store) {
            if (store.users[userId] == null || userId !in store.tokens.values) {
                webSocket.close(1008, "signed out")
                return
            }
            try {
                when (val type = fieldText(frame, "type", "messageType")) {
                    "say" -> say(frame)
                    "recall" -> if (fieldText(frame, "group_type").isNotEmpty()) recallInRoom(frame) else recall(frame)
                    "reaction" -> reaction(frame)
                    "say_to_group", "say_to_anonymous_group" -> sayToRoom(type, frame)
                    "join_group" -> joinRoom(frame)
                    "leave_group" -> Unit
                    "set_group_status" -> setRoomStatus(frame)
                    "ping" -> webSocket.send(gson.toJson(mapOf("type" to "pong")))
                    else -> Unit
                }
            } catch (e: ApiError) {
                val error = if (fieldText(frame, "type", "messageType").startsWith("say_to") || frame.containsKey("group_type")) "group_error" else "error"
                webSocket.send(gson.toJson(mapOf("type" to error, "code" to e.error.code, "message" to (e.message ?: e.error.message),
                    "localId" to fieldText(frame, "localId"), "roomId" to fieldText(frame, "liveRoomId", "roomId")) + (e.data as? Map<*, *>).orEmpty().mapKeys { it.key.toString() }))
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        forget(webSocket)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

    private fun forget(webSocket: WebSocket) {
        sockets(store)[userId]?.remove(webSocket)
    }

    private fun call() = Call(store, emptyMap(), store.tokens.entries.firstOrNull { it.value == userId }?.key)

    /** The other person of a one-to-one message, or the refusal. */
    private fun partner(id: String): Json {
        val other = store.userOrTeam(id)
        if (id.isEmpty() || other == null || other["status"] == "inactive") throw ApiError(ErrorCode.ERROR_USER_IS_UNAVAILABLE)
        if ((id to userId) in store.blocks) throw ApiError(ErrorCode.ERROR_BLOCKED_YOU)
        if ((userId to id) in store.blocks) throw ApiError(ErrorCode.ERROR_YOU_BLOCKED)
        return other
    }

    private fun messageFrame(type: String, m: Json, index: Int): Json {
        val from = m["from"].toString()
        val to = m["to"].toString()
        val sender = store.users[from].orEmpty()
        return mutableMapOf(
            "type" to type, "messageId" to "m${index + 1}", "localId" to m["localId"], "fromUid" to from, "toUid" to to,
            "roomId" to roomId(from, to), "typeId" to (m["type"]?.toString()?.toIntOrNull() ?: 1), "content" to m["message"],
            "url" to m["url"], "attachId" to m["attachId"], "duration" to m["duration"], "x_info" to m["x_info"],
            "time" to m["time"], "created" to m["time"], "status" to 1,
            "userId" to from, "username" to sender["username"], "avatar" to sender["avatar"], "gender" to sender["gender"],
        )
    }

    private fun say(frame: Map<String, Any?>) {
        val to = partner(fieldText(frame, "toUid", "toUserId", "to"))["userId"].toString()
        val messages = httpMessages(call())
        val typeId = fieldInt(frame, "messageTypeId", "msgTypeId", "typeId").takeIf { it != 0 } ?: 1
        val content = fieldText(frame, "messageContent", "content", "text")
        if (content.isBlank() && fieldText(frame, "messageUrl", "url").isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "The message is empty")
        val xInfo = fieldText(frame, "x_info", "xInfo", "extra")
        val checks = store.bag("pictureChecks") { mutableSetOf<String>() }
        if (typeId == 2 && store.settings["flagPictures"] == true && fieldText(frame, "detectId") !in checks) {
            val detectId = "d${checks.size + 1}".also { checks += it }
            throw ApiError(ErrorCode.UNKNOWN, mapOf("detectId" to detectId, "url" to fieldText(frame, "messageUrl", "url")), "This picture may be inappropriate")
        }
        val messageId = fieldText(frame, "messageId", "message_id")
        val existing = messageId.removePrefix("m").toIntOrNull()?.let { messages.getOrNull(it - 1) }
            ?.takeIf { (it["from"] == userId && it["to"] == to) || (it["from"] == to && it["to"] == userId) }
        val message: Json
        if (existing != null) {
            // A later state of the same message (e.g. a video call answered or ended).
            existing["message"] = content
            existing["x_info"] = xInfo
            existing["duration"] = fieldInt(frame, "duration")
            message = existing
        } else {
            message = mutableMapOf(
                "from" to userId, "to" to to, "type" to typeId.toString(), "message" to content, "x_info" to xInfo,
                "time" to now(), "localId" to fieldText(frame, "localId"), "url" to fieldText(frame, "messageUrl", "url"),
                "attachId" to fieldText(frame, "attachId"), "duration" to fieldInt(frame, "duration"),
            )
            messages.add(message)
            if (typeId == 44) {
                // An invitation to a topic room: MessageRoutes shows who was invited.
                val roomId = runCatching { (gson.fromJson<Map<String, Any?>>(xInfo, frameType))["id"]?.toString() }.getOrNull()
                if (!roomId.isNullOrEmpty()) store.bag("topicRoomInvites") { mutableSetOf<Pair<String, String>>() }.add(roomId to to)
            }
        }
        val out = messageFrame("say", message, messages.indexOf(message))
        push(store, userId, out)
        if (to != userId) push(store, to, out)
        if (existing == null && to != userId) sendAutoReply(store, to, userId)
    }

    private fun ownMessage(frame: Map<String, Any?>): Pair<Json, Int> {
        val messages = httpMessages(call())
        val index = (fieldText(frame, "messageId", "message_id").removePrefix("m").toIntOrNull() ?: 0) - 1
        val m = messages.getOrNull(index) ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such message")
        if (m["from"] != userId && m["to"] != userId) throw ApiError(ErrorCode.UNKNOWN, msg = "No such message")
        return m to index
    }

    private fun recall(frame: Map<String, Any?>) {
        val (m, index) = ownMessage(frame)
        if (m["from"] != userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Only your own messages can be taken back")
        m["recalled"] = 1
        m["type"] = "11"
        m["message"] = fieldText(frame, "content").ifEmpty { "Message unsent" }
        val out = messageFrame("recall", m, index)
        push(store, userId, out)
        push(store, m["to"].toString(), out)
    }

    private fun reaction(frame: Map<String, Any?>) {
        val (m, index) = ownMessage(frame)
        val status = fieldInt(frame, "status", "active")
        val reactionType = fieldInt(frame, "reactionType", "reaction")
        m["reactionType"] = if (status == 2) 0 else reactionType
        m["reactedBy"] = if (status == 2) null else userId
        val out = messageFrame("reaction", m, index).apply {
            put("userId", userId)
            put("reactionType", reactionType)
            put("status", status)
        }
        push(store, m["from"].toString(), out)
        push(store, m["to"].toString(), out)
    }

    private fun checkRoom(type: String, groupId: String) {
        val gender = (store.users[userId]?.get("gender") as? Number)?.toInt() ?: 0
        if (type == "male_group" && gender != 1 || type == "female_group" && gender != 2) {
            throw ApiError(ErrorCode.UNKNOWN, msg = "This chat room is not open to you")
        }
        if (type == "topic" && topicRooms(store).none { it["roomId"] == groupId }) throw ApiError(ErrorCode.UNKNOWN, msg = "No such topic room")
    }

    /** Everyone in a room: its members (ChatRoomRoutes' "chatRoomMembers"), a topic room's own members too. */
    @Suppress("UNCHECKED_CAST")
    private fun roomPeople(type: String, groupId: String): Set<String> =
        roomMembers(store)[roomKey(type, groupId)]?.keys.orEmpty() +
            (topicRooms(store).firstOrNull { type == "topic" && it["roomId"] == groupId }?.get("members") as? Set<String>).orEmpty()

    private fun joinRoom(frame: Map<String, Any?>) {
        val type = fieldText(frame, "group_type")
        val groupId = fieldText(frame, "group_id")
        checkRoom(type, groupId)
        roomMembers(store).getOrPut(roomKey(type, groupId)) { mutableMapOf() }[userId] = now()
        // joining a topic room makes one of its members (my joined rooms, its member list)
        @Suppress("UNCHECKED_CAST")
        if (type == "topic") synchronized(topicRooms(store)) {
            (topicRooms(store).firstOrNull { it["roomId"] == groupId }?.get("members") as? MutableSet<String>)?.add(userId)
        }
        push(store, userId, mapOf("type" to "group_connected", "groupType" to type, "groupId" to groupId))
    }

    private fun sayToRoom(sayType: String, frame: Map<String, Any?>) {
        val type = fieldText(frame, "group_type").ifEmpty { if (sayType == "say_to_anonymous_group") "anonymous" else "common" }
        val groupId = fieldText(frame, "group_id")
        checkRoom(type, groupId)
        roomMembers(store).getOrPut(roomKey(type, groupId)) { mutableMapOf() }[userId] = now()
        val messages = roomMessages(store)
        val historyId = (messages.maxOfOrNull { it["historyId"].toString().toLongOrNull() ?: 0L } ?: 0L) + 1
        val m: Json = mutableMapOf(
            "historyId" to historyId.toString(), "groupType" to type, "groupId" to groupId, "senderId" to userId,
            "msgTypeId" to (fieldInt(frame, "msg_type_id").takeIf { it != 0 } ?: 1), "content" to fieldText(frame, "content"),
            "url" to fieldText(frame, "url"), "anonymousName" to fieldText(frame, "anonymous_name"),
            "anonymousAvatar" to fieldText(frame, "anonymous_avatar"), "replyMessageId" to fieldText(frame, "reply_message_id"),
            "replyToUserId" to fieldText(frame, "reply_to_user_id"), "replyToName" to fieldText(frame, "reply_to_name"),
            "replyContent" to fieldText(frame, "reply_content"), "replyImageUrl" to fieldText(frame, "reply_image_url"),
            "recalled" to 0, "created" to now(),
        )
        messages.add(m)
        val out = mapOf(
            "type" to sayType, "groupType" to type, "groupId" to groupId, "messageId" to historyId.toString(),
            "fromUid" to if (type == "anonymous") "" else userId, "content" to m["content"], "typeId" to m["msgTypeId"],
            "created" to m["created"],
        )
        roomPeople(type, groupId).filter { (it to userId) !in store.blocks }.forEach { push(store, it, out) }
    }

    private fun recallInRoom(frame: Map<String, Any?>) {
        val type = fieldText(frame, "group_type")
        val groupId = fieldText(frame, "group_id")
        val id = fieldText(frame, "msg_id", "messageId")
        val m = roomMessages(store).firstOrNull { it["historyId"].toString() == id && it["groupType"] == type }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such message")
        if (m["senderId"] != userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Only your own messages can be taken back")
        m["recalled"] = 1
        val out = mapOf("type" to "recall", "groupType" to type, "groupId" to groupId, "messageId" to id, "fromUid" to userId)
        roomPeople(type, groupId).forEach { push(store, it, out) }
    }

    private fun setRoomStatus(frame: Map<String, Any?>) {
        val status = fieldInt(frame, "chatroom_status")
        if (status !in 0..2) throw ApiError(ErrorCode.UNKNOWN, msg = "No such status")
        roomStatus(store)[userId] = status
        val out = mapOf("type" to "set_group_status", "imChatRoomUserId" to userId, "chatroomStatus" to status,
            "groupId" to fieldText(frame, "group_id"))
        (roomMembers(store).values.flatMap { it.keys } + userId).toSet().forEach { push(store, it, out) }
    }
}
