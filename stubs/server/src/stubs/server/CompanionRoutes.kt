/*
 * Handles posting fun events and their comments with one level of replies, all kept in memory.
 * Comments by users blocked in either direction are hidden, lists are paged newest first, and each
 * added or deleted comment recounts the event's commentsCnt.
 */
package stubs.server

import com.ralrofen.common.net.exception.ErrorCode
import java.util.UUID

/*
 * Fun events' comments and replies. A comment: commentId, companionId, userId, content, created (s),
 * parentId ("" for a top-level comment, else the comment it replies to). The event's commentsCnt
 * counts both.
 */

private const val COMMENT_PAGE = 20
private const val REPLY_PAGE = 10

private fun comments(c: Call) = c.store.bag("companionComments") { mutableListOf<Json>() }

private fun hiddenFrom(c: Call, userId: Any?): Boolean {
    val me = c.userId ?: return false
    val id = userId.toString()
    return (me to id) in c.store.blocks || (id to me) in c.store.blocks
}

/** A comment or reply as the app reads it, with its author's name, avatar and privacy flags. */
private fun commentRow(c: Call, cm: Json): Json {
    val u = c.store.users[cm["userId"].toString()].orEmpty()
    return (cm + mapOf(
        "replyId" to cm["commentId"], "username" to (u["username"] ?: ""), "avatar" to (u["avatar"] ?: ""),
        "avatarThumb" to (u["avatar"] ?: ""), "hidden" to (u["hidden"] ?: 0), "hiddenGender" to (u["hiddenGender"] ?: 0),
    )).toMutableMap()
}

private fun countComments(c: Call, companionId: Any?) {
    val n = synchronized(comments(c)) { comments(c).count { it["companionId"] == companionId } }
    synchronized(companions(c)) { companions(c).firstOrNull { it["companionId"] == companionId } }?.set("commentsCnt", n)
}

/** The names of a place the app names by ids, from a member's location with the same ids. */
@Suppress("UNCHECKED_CAST")
private fun placeOf(c: Call, countryId: String, stateId: String, cityId: String): Json {
    // Place names come only from a member's location with the same ids; an id that no member has
    // gives an empty name.
    val known = c.store.users.values.map { (it["location"] as? Map<String, Any?>).orEmpty() }
    fun name(idKey: String, id: String, key: String) = known.firstOrNull { it[idKey]?.toString() == id }?.get(key)?.toString().orEmpty()
    return mutableMapOf("countryId" to countryId, "stateId" to stateId, "cityId" to cityId,
        "country" to name("countryId", countryId, "country"), "state" to name("stateId", stateId, "state"), "city" to name("cityId", cityId, "city"))
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val COMPANION_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST companion/post" to { c ->
        c.me()
        val title = c.str("title").trim()
        val describe = c.str("describe").trim()
        if (title.length < 10 || describe.length < 50) throw ApiError(ErrorCode.UNKNOWN, msg = "Give a title of 10 characters and a description of 50 at least")
        val start = c.str("departure_time").toLong()
        val end = c.str("expected_time").toLong()
        if (end <= start) throw ApiError(ErrorCode.UNKNOWN, msg = "The event must end after it starts")
        val photos = c.fields["attachIds"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { id ->
            val a = c.store.bag("attachments") { LinkedHashMap<String, Json>() }[id]
            if (a == null || a["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "The upload $id is missing")
            mapOf("id" to id, "url" to a["url"], "type" to 1)
        }
        // timezoneAbbr is always empty, and a new event's status is always 1.
        val e: Json = mutableMapOf(
            "companionId" to UUID.randomUUID().toString().replace("-", "").take(16), "userId" to c.userId,
            "title" to title, "describe" to describe, "type" to c.int("type", 0), "otherEventDesc" to c.fields["otherEventDesc"],
            "inviteType" to c.int("inviteType", 0), "destination" to placeOf(c, c.str("country_id"), c.fields["state_id"].orEmpty(), c.fields["city_id"].orEmpty()),
            "detailLocation" to c.fields["detailLocation"].orEmpty(), "departureTime" to start, "expectedTime" to end,
            "timezoneAbbr" to "", "anyoneCanAttend" to c.int("anyoneCanAttend", 0), "status" to 1,
            "created" to System.currentTimeMillis() / 1000, "backGroundKey" to c.int("backGroundKey", 0), "attachments" to photos,
            "attendees" to mutableSetOf<String>(), "requests" to mutableSetOf<String>(), "invites" to mutableSetOf<String>(),
            "likedBy" to mutableSetOf<String>(), "commentsCnt" to 0,
        )
        synchronized(companions(c)) { companions(c).add(0, e) }
        mapOf("result" to true)
    },
    "GET companion/comments" to { c ->
        c.me()
        val id = c.str("companionId")
        val all = synchronized(comments(c)) { comments(c).filter { it["companionId"] == id && !hiddenFrom(c, it["userId"]) } }
        page(all.filter { it["parentId"] == "" }.reversed(), c.int("page", 1), COMMENT_PAGE).map { cm ->
            commentRow(c, cm).apply { this["replyCnt"] = all.count { it["parentId"] == cm["commentId"] } }
        }
    },
    "GET companion/replies" to { c ->
        c.me()
        val parent = c.str("commentId")
        val replies = synchronized(comments(c)) { comments(c).filter { it["parentId"] == parent && !hiddenFrom(c, it["userId"]) } }
        mapOf("list" to page(replies.reversed(), c.int("page", 1), REPLY_PAGE).map { commentRow(c, it) })
    },
    "POST companion/comment" to { c ->
        c.me()
        val companionId = c.str("companionId")
        synchronized(companions(c)) { companions(c).firstOrNull { it["companionId"] == companionId } }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This event is gone")
        val text = c.str("content").trim()
        if (text.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Write something first")
        val parent = c.fields["parentCommentId"].orEmpty()
        if (parent.isNotEmpty() && synchronized(comments(c)) { comments(c).none { it["commentId"] == parent && it["parentId"] == "" } }) {
            throw ApiError(ErrorCode.UNKNOWN, msg = "This comment is gone")
        }
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        synchronized(comments(c)) {
            comments(c) += mutableMapOf<String, Any?>("commentId" to id, "companionId" to companionId, "userId" to c.userId,
                "content" to text, "created" to System.currentTimeMillis() / 1000, "parentId" to parent)
        }
        countComments(c, companionId)
        mapOf("commentId" to id)
    },
    "POST companion/deleteComment" to { c ->
        c.me()
        val id = c.str("commentId")
        val cm = synchronized(comments(c)) { comments(c).firstOrNull { it["commentId"] == id } }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This comment is gone")
        val host = synchronized(companions(c)) { companions(c).firstOrNull { it["companionId"] == cm["companionId"] } }?.get("userId")
        // The commenter or the event's host may delete; a comment's replies go with it.
        if (cm["userId"] != c.userId && host != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Not your comment")
        synchronized(comments(c)) { comments(c).removeAll { it["commentId"] == id || it["parentId"] == id } }
        countComments(c, cm["companionId"])
        mapOf("result" to true)
    },
)
