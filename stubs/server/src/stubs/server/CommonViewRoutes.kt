/*
 * Serves topic rooms (all rooms, own rooms, create, edit, dismiss), profile options, vitae, and
 * the country and city lists from in-memory rooms, seed data and app settings.
 */
package stubs.server

import com.ralrofen.common.net.exception.ErrorCode
import java.util.UUID

/** Topic rooms: roomId, ownerId, title, description, coverId, order_value, members (user ids), created. */
private fun topicRooms(c: Call) = c.store.bag("topicRooms") { mutableListOf<Json>() }

/** The served topic room covers (app setting "topicCovers", else eight plain ones). */
@Suppress("UNCHECKED_CAST")
private fun topicCovers(c: Call): List<Map<String, Any?>> =
    c.store.settings["topicCovers"] as? List<Map<String, Any?>>
        ?: (1..8).map { mapOf("coverId" to "$it", "coverUrl" to "") }

private fun coverUrl(c: Call, coverId: String?): String =
    topicCovers(c).firstOrNull { it["coverId"].toString() == coverId }?.get("coverUrl")?.toString().orEmpty()

/** A room as a list row seen by the caller. */
@Suppress("UNCHECKED_CAST")
internal fun topicRow(c: Call, room: Json): Json {
    val members = room["members"] as MutableSet<String>
    // hasNew is always 0 here, and total and totalJoined both give the room's member count.
    return mutableMapOf(
        "roomId" to room["roomId"], "ownerId" to room["ownerId"], "title" to room["title"],
        "description" to room["description"], "coverId" to room["coverId"], "coverUrl" to coverUrl(c, room["coverId"]?.toString()),
        "order_value" to room["order_value"], "total" to members.size, "totalJoined" to members.size,
        "joined" to (c.userId in members), "hasNew" to 0,
    )
}

private fun ownRoom(c: Call): Json {
    val room = synchronized(topicRooms(c)) { topicRooms(c).firstOrNull { it["roomId"] == c.str("roomId") } }
        ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such topic room")
    if (room["ownerId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Not your topic room")
    return room
}

private fun checkTopic(c: Call) {
    if (c.str("title").isBlank()) throw ApiError(ErrorCode.UNKNOWN, msg = "A title is needed")
    if (c.str("title").length > 20 || c.str("description").length > 100) throw ApiError(ErrorCode.UNKNOWN, msg = "Too long")
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val COMMON_VIEW_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET topicRoom/list" to { c ->
        c.me()
        val rooms = synchronized(topicRooms(c)) { topicRooms(c).toList() }
        // type 2: the featured rooms, most members first; otherwise newest first.
        val sorted = if (c.int("type", 1) == 2) rooms.sortedByDescending { (it["members"] as Set<*>).size }
        else rooms.sortedByDescending { (it["order_value"] as Number).toInt() }
        page(sorted.map { topicRow(c, it) }, c.int("page", 1), c.int("pageSize", 20))
    },
    "GET topicRoom/mine" to { c ->
        c.me()
        val rooms = synchronized(topicRooms(c)) { topicRooms(c).filter { it["ownerId"] == c.userId } }
        page(rooms.sortedByDescending { (it["order_value"] as Number).toInt() }.map { topicRow(c, it) }, c.int("page", 1), c.int("pageSize", 20))
    },
    "POST topicRoom/create" to { c ->
        c.me()
        checkTopic(c)
        val room: Json = synchronized(topicRooms(c)) {
            val order = (topicRooms(c).maxOfOrNull { (it["order_value"] as Number).toInt() } ?: 0) + 1
            mutableMapOf<String, Any?>(
                "roomId" to UUID.randomUUID().toString().replace("-", "").take(16), "ownerId" to c.userId,
                "title" to c.str("title").trim(), "description" to c.str("description").trim(),
                "coverId" to c.fields["coverId"].orEmpty(), "order_value" to order,
                "members" to mutableSetOf(c.userId!!), "created" to System.currentTimeMillis() / 1000,
            ).also { topicRooms(c) += it }
        }
        mapOf("roomId" to room["roomId"], "userId" to c.userId, "title" to room["title"], "description" to room["description"],
            "coverId" to room["coverId"], "coverUrl" to coverUrl(c, room["coverId"]?.toString()))
    },
    "POST topicRoom/update" to { c ->
        c.me()
        checkTopic(c)
        val room = ownRoom(c)
        room["title"] = c.str("title").trim()
        room["description"] = c.str("description").trim()
        c.fields["coverId"]?.takeIf { it.isNotEmpty() }?.let { room["coverId"] = it }
        mapOf("result" to true)
    },
    "POST topicRoom/dismiss" to { c ->
        c.me()
        val room = ownRoom(c)
        mapOf("result" to synchronized(topicRooms(c)) { topicRooms(c).remove(room) })
    },
    "GET user/profileOption" to { c ->
        c.me()
        // The profile option lists come from seed.json's "options" (named like the user fields).
        @Suppress("UNCHECKED_CAST") val options = c.store.seedData["options"] as? Map<String, Any?>
        options.orEmpty() + mapOf("topicBackground" to topicCovers(c), "hashtags" to momentHashtags(c))
    },
    "GET vitae/list" to { c ->
        c.me()
        val userId = c.fields["userId"]?.takeIf { it.isNotEmpty() } ?: c.userId!!
        if (userId != c.userId) otherUser(c, userId)
        val vitae = c.store.bag("vitae") { mutableListOf<Json>() }
        synchronized(vitae) { vitae.filter { it["userId"] == userId }.map { it.filterKeys { k -> k != "userId" } } }
    },
    "GET location/countryList" to { c ->
        c.me()
        // With no seed "countries", a fixed list of four countries is returned.
        c.store.seedData["countries"] ?: listOf(
            mapOf("countryId" to "237", "country" to "United States", "countAbbr" to "US", "countCode" to "1"),
            mapOf("countryId" to "39", "country" to "Canada", "countAbbr" to "CA", "countCode" to "1"),
            mapOf("countryId" to "232", "country" to "United Kingdom", "countAbbr" to "GB", "countCode" to "44"),
            mapOf("countryId" to "14", "country" to "Australia", "countAbbr" to "AU", "countCode" to "61"),
        )
    },
    "GET location/cityList" to { c ->
        c.me()
        @Suppress("UNCHECKED_CAST") val cities = c.store.seedData["cities"] as? Map<String, List<Map<String, Any?>>>
        cities?.get(c.str("stateId")).orEmpty()
    },
)
