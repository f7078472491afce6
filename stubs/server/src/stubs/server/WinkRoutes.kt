package stubs.server

import com.ralrofen.common.net.exception.ErrorCode
import java.time.LocalDate
import java.time.ZoneOffset

/** Sent winks, premium winks and greeting cards: from, to, kind, what, day (UTC), time. */
internal fun winks(c: Call) = c.store.bag("winks") { mutableListOf<Json>() }

/** Messages sent over HTTP (premium winks): from, to, type, message, x_info, time. */
internal fun httpMessages(c: Call) = c.store.bag("messages") { mutableListOf<Json>() }

/** The wink messages offered to every user (seed "winkItems", else these five). */
private fun winkItems(c: Call): Any = c.store.seedData["winkItems"] ?: listOf(
    mapOf("id" to "1", "descr" to "Your photos look great! Are they verified?", "type" to 0),
    mapOf("id" to "2", "descr" to "Hi! I like your profile.", "type" to 0),
    mapOf("id" to "3", "descr" to "You caught my eye. Say hello?", "type" to 0),
    mapOf("id" to "4", "descr" to "We seem to have a lot in common.", "type" to 0),
    mapOf("id" to "5", "descr" to "Would love to get to know you.", "type" to 0),
)

private fun today(): String = LocalDate.now(ZoneOffset.UTC).toString()

/** Daily wink limit of a member who is not premium (app setting "winkLimit", default 5; 0 = none). */
private fun winkLimit(c: Call, me: Json): Int =
    if (((me["member"] as? Number)?.toInt() ?: 0) > 0) 0 else (c.store.settings["winkLimit"] as? Number)?.toInt() ?: 5

private fun winksToday(c: Call) = winks(c).count { it["from"] == c.userId && it["day"] == today() && it["kind"] == "wink" }

private fun msUntilTomorrow(): Long =
    LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis()

/** Stores one wink-like item from the caller to [to] and tells the receiver in a notification. */
private fun keep(c: Call, to: Json, kind: String, what: Json, note: String) {
    c.me()
    val now = System.currentTimeMillis() / 1000
    winks(c).add(mutableMapOf<String, Any?>("from" to c.userId, "to" to to["userId"].toString(), "kind" to kind, "day" to today(), "time" to now).apply { putAll(what) })
    c.store.notifications.getOrPut(to["userId"].toString()) { mutableListOf() }.add(mutableMapOf<String, Any?>(
        "userId" to to["userId"].toString(), "id" to "w${winks(c).size}", "type" to 2, "fromUserId" to c.userId,
        "content" to note, "created" to now
    ))
}

internal val WINK_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST wink/send" to { c ->
        val me = c.me()
        val to = otherUser(c, c.str("userId"))
        val limit = winkLimit(c, me)
        if (limit > 0 && winksToday(c) >= limit) throw ApiError(ErrorCode.ERROR_IM_CAN_NOT_SEND, msg = "You have no winks left today.")
        val winkType = c.str("winkType")
        val text = c.fields["message"]?.takeIf { it.isNotEmpty() }
            ?: (winkItems(c) as? List<*>)?.filterIsInstance<Map<*, *>>()?.firstOrNull { it["id"].toString() == winkType }?.get("descr")?.toString()
            ?: ""
        keep(c, to, "wink", mutableMapOf<String, Any?>("winkType" to winkType, "message" to text), "winked at you")
        keepChatMessage(c.store, c.userId!!, to["userId"].toString(), 7, text)
        mapOf("result" to true)
    },
    "POST wink/greetingCard" to { c ->
        c.me()
        val to = otherUser(c, c.str("userId"))
        keep(c, to, "greetingCard", mutableMapOf<String, Any?>("attachId" to c.fields["attachId"].orEmpty(), "cardId" to c.str("cardId"),
            "message" to c.fields["message"].orEmpty()), "sent you a greeting card")
        mapOf("result" to true)
    },
    "POST message/send" to { c ->
        c.me()
        val to = otherUser(c, c.str("userId"))
        val type = c.str("type")
        httpMessages(c).add(mutableMapOf<String, Any?>("from" to c.userId, "to" to to["userId"].toString(), "type" to type,
            "message" to c.fields["message"].orEmpty(), "x_info" to c.fields["x_info"].orEmpty(), "time" to System.currentTimeMillis() / 1000))
        if (type == "59") keep(c, to, "premiumWink", mutableMapOf<String, Any?>("x_info" to c.fields["x_info"].orEmpty()), "sent you a premium wink")
        mapOf("result" to true)
    },
    "GET chat/canChat" to { c ->
        val me = c.me()
        val other = otherUser(c, c.str("receiverId"))
        val matched = (c.userId!! to other["userId"].toString()) in c.store.matches
        mapOf("result" to (matched && (((me["member"] as? Number)?.toInt() ?: 0) > 0 || c.store.settings["freeChat"] != false)))
    },
    "GET app/serviceConfig" to { c ->
        val me = c.me()
        mapOf("curWinkCnt" to winksToday(c), "maxWinkCnt" to winkLimit(c, me), "remainTime" to msUntilTomorrow()) + sparkCounts(c)
    },
    "GET wink/items" to { c ->
        c.me()
        winkItems(c)
    },
    "GET wink/received" to { c ->
        c.me()
        winks(c).filter { it["to"] == c.userId }.map { w ->
            w.toMutableMap().apply { c.store.users[w["from"].toString()]?.let { put("user", listUser(c, it)) } }
        }.reversed()
    },
    "GET wink/customList" to { c ->
        c.me()
        c.store.bag("customWinks") { mutableListOf<Json>() }.filter { it["userId"] == c.userId }.map { it.filterKeys { k -> k != "userId" } }
    },
    "GET chatroom/myTopicRooms" to { c ->
        c.me()
        c.store.bag("topicRooms") { mutableListOf<Json>() }.filter { it["ownerId"] == c.userId }
    },
)
