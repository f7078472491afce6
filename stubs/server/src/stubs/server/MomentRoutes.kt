/*
 * Keeps moments and fun events as mutable maps in bags of the shared store, filled on first use
 * from the seed data or the built-in samples. The routes in MOMENT_ROUTES read the request through
 * Call, change those maps in place, and answer with rows that join author fields from the user
 * table with the stored entry, leaving out the raw sets. Uploads run in two steps: upload/awsSign
 * registers an attachment with uploaded false and hands out a signed address. s3Put then takes the
 * PUT to that address and marks the attachment uploaded. Only then can a post route attach it
 * through ownUploads.
 */
package stubs.server

import com.google.gson.Gson
import com.ralrofen.common.net.exception.ErrorCode
import java.util.UUID

/*
 * Moments (timeline posts) and fun events (companions).
 * Moment: timelineId, userId, timelineType ("5" photos, "18" video, "30" luxury, "31" poll),
 * timelineDes, timelineDate (s), attachments, hashtags, likedBy (user ids), comments,
 * pollOptions [{optionId, descr, votes (user ids)}], pollEndTime (s).
 * Fun event: companionId, userId, title, describe, type, inviteType (size key), destination,
 * detailLocation, departureTime/expectedTime (s), timezoneAbbr, anyoneCanAttend, status,
 * attendees / requests / invites / likedBy (user ids), commentsCnt.
 * Both start from the seed file's "moments" / "companions" entries, else from a few built-in ones.
 */

private const val MOMENT_PAGE = 30
private const val COMPANION_PAGE = 30

private fun now() = System.currentTimeMillis() / 1000

@Suppress("UNCHECKED_CAST")
private fun seedList(c: Call, key: String, fallback: () -> List<Json>): MutableList<Json> =
    ((c.store.seedData[key] as? List<Map<String, Any?>>)?.map { it.toMutableMap() } ?: fallback())
        .onEach { m -> m.keys.filter { it in SET_KEYS }.forEach { k -> m[k] = (m[k] as? Collection<*>).orEmpty().map { it.toString() }.toMutableSet() } }
        .toMutableList()

private val SET_KEYS = setOf("likedBy", "attendees", "requests", "invites", "votes")

private fun moments(c: Call) = c.store.bag("moments") { seedList(c, "moments") { builtInMoments(c.store) } }

/** How many moments [userId] posted. */
internal fun momentCount(c: Call, userId: String) = synchronized(moments(c)) { moments(c).count { it["userId"] == userId } }

internal fun companions(c: Call) = c.store.bag("companions") { seedList(c, "companions", ::builtInCompanions) }

private fun builtInMoments(store: Store): List<Json> {
    val t = now()
    fun moment(id: String, user: String, type: String, text: String, ago: Long, photos: Int = 0, likedBy: Set<String> = emptySet()): Json =
        mutableMapOf(
            "timelineId" to id, "userId" to user, "timelineType" to type, "timelineDes" to text, "timelineDate" to t - ago,
            "attachments" to (1..photos).map { mapOf("id" to "$id-$it", "url" to picture(store, "$id-$it.png"), "type" to 1, "width" to 600, "height" to 600) },
            "hashtags" to emptyList<Any>(), "likedBy" to likedBy.toMutableSet(), "comments" to mutableListOf<Json>(),
        )
    return listOf(
        moment("m1", "1002", "5", "Sunrise on the trail this morning.", 3_600, photos = 2, likedBy = setOf("1003")),
        moment("m2", "1007", "5", "Tried a new ramen place downtown, 10/10.", 7_200, photos = 1),
        moment("m3", "1004", "2", "Anyone up for a climbing session this weekend?", 86_400, likedBy = setOf("1002", "1005")),
        moment("m4", "1005", "30", "Weekend at the lake house.", 90_000, photos = 1),
        moment("m5", "1006", "31", "Best first date?", 10_800).apply {
            this["pollOptions"] = listOf("Dinner", "Hiking", "Museum").mapIndexed { i, s ->
                mutableMapOf<String, Any?>("optionId" to "m5-o$i", "descr" to s, "votes" to mutableSetOf<String>())
            }
            this["pollEndTime"] = t + 3 * 86_400
        },
        // a short video (its clip the placeholder clip here; the cover a picture here)
        moment("m6", "1007", "18", "Caught a clean wave at sunrise.", 14_400).apply {
            this["attachments"] = listOf(mapOf("id" to "m6-1", "url" to picture(store, "m6-1.png"), "type" to 1,
                "video" to mapOf("url" to picture(store, "clip.mp4"), "duration" to 4L), "cover" to mapOf("url" to picture(store, "m6-1.png"))))
        },
    )
}

private fun builtInCompanions(): List<Json> {
    val t = now()
    fun event(id: String, user: String, title: String, type: Int, startIn: Long, city: String, attendees: Set<String> = emptySet(), anyone: Int = 1): Json =
        mutableMapOf(
            "companionId" to id, "userId" to user, "title" to title, "describe" to "Join us: $title.", "type" to type,
            "inviteType" to 0, "destination" to mapOf("country" to "United States", "state" to "CO", "city" to city),
            "detailLocation" to "", "departureTime" to t + startIn, "expectedTime" to t + startIn + 3 * 3_600,
            "timezoneAbbr" to "MST", "anyoneCanAttend" to anyone, "status" to 1, "created" to t - 3_600,
            "attendees" to attendees.toMutableSet(), "requests" to mutableSetOf<String>(), "invites" to mutableSetOf<String>(),
            "likedBy" to mutableSetOf<String>(), "commentsCnt" to 0,
        )
    return listOf(
        event("c1", "1002", "Saturday climbing meetup", 1, 2 * 86_400, "Denver", setOf("1004")),
        event("c2", "1003", "Wine tasting evening", 2, 5 * 86_400, "Boulder"),
        event("c3", "1005", "Sunday brunch", 3, 86_400, "Denver", setOf("1003", "1007")),
        // the host lets each guest in
        event("c4", "1001", "Evening bike ride", 5, 3 * 86_400, "Boulder", anyone = 0),
    )
}

private fun blockedEither(c: Call, other: Any?): Boolean {
    val me = c.userId ?: return false
    val id = other.toString()
    return (me to id) in c.store.blocks || (id to me) in c.store.blocks
}

@Suppress("UNCHECKED_CAST")
private fun set(m: Json, key: String): MutableSet<String> = m.getOrPut(key) { mutableSetOf<String>() } as MutableSet<String>

/** The author fields every moment / event row carries. */
@Suppress("UNCHECKED_CAST")
private fun author(c: Call, userId: Any?): Json {
    val u = c.store.users[userId.toString()] ?: return mutableMapOf("username" to "", "avatar" to "")
    val loc = (u["location"] as? Map<String, Any?>).orEmpty()
    return mutableMapOf(
        "username" to u["username"], "avatar" to (u["avatar"] ?: ""), "avatarThumb" to (u["avatar"] ?: ""),
        "age" to u["age"], "gender" to u["gender"], "location" to loc,
        "city" to (loc["city"] ?: ""), "state" to (loc["state"] ?: ""), "stateAbbr" to (loc["state"] ?: ""),
        "country" to (loc["country"] ?: ""), "hidden" to (u["hidden"] ?: 0), "hiddenGender" to (u["hiddenGender"] ?: 0),
    )
}

/** A moment as the caller sees it. */
@Suppress("UNCHECKED_CAST")
private fun momentRow(c: Call, m: Json): Json {
    val likedBy = set(m, "likedBy")
    val comments = (m["comments"] as? List<Json>).orEmpty()
    val row = author(c, m["userId"])
    row += m.filterKeys { it !in setOf("likedBy", "pollOptions", "comments", "watchedBy") }
    // A video moment names its clip's attachment, which the short-video feed marks watched.
    (m["attachments"] as? List<Map<String, Any?>>)?.firstOrNull { it["video"] != null }?.let { row["id"] = it["id"] }
    row["liked"] = if (c.userId in likedBy) 1 else 0
    row["likedCnt"] = likedBy.size
    row["likers"] = likedBy.mapNotNull { id -> c.store.users[id]?.let { listUser(c, it) } }
    row["comments"] = comments.filter { (it["atCommentId"] ?: "") == "" }.takeLast(2).reversed().map { commentRow(c, m, it) }
    row["commentsCount"] = comments.size
    val options = (m["pollOptions"] as? List<Json>).orEmpty()
    if (options.isNotEmpty()) {
        val total = options.sumOf { set(it, "votes").size }
        row["pollOptions"] = options.map { o ->
            val votes = set(o, "votes")
            mapOf(
                "optionId" to o["optionId"], "timelineId" to m["timelineId"], "descr" to o["descr"],
                "voteRate" to (if (total == 0) "0%" else "${Math.round(votes.size * 1000.0 / total) / 10.0}%".replace(".0%", "%")),
                "isVoted" to if (c.userId in votes) 1 else 0,
            )
        }
        row["pollLeftTime"] = (((m["pollEndTime"] as? Number)?.toLong() ?: 0L) - now()).coerceAtLeast(0L)
    }
    return row
}

/** Visible moments of [types] (null = any type), newest first. */
private fun visibleMoments(c: Call, types: Set<String>?): List<Json> = synchronized(moments(c)) {
    moments(c).filter { m ->
        (types == null || m["timelineType"].toString() in types) && !blockedEither(c, m["userId"]) &&
                (m["userId"] == c.userId || ((c.store.users[m["userId"].toString()]?.get("status") ?: "active") != "inactive"))
    }.sortedByDescending { (it["timelineDate"] as? Number)?.toLong() ?: 0L }
}

/** "[5,18,33]" or "5, 18,33" -> {"5","18","33"}; empty -> null (any type). */
private fun typeSet(raw: String?): Set<String>? =
    raw?.trim('[', ']', ' ')?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()?.takeIf { it.isNotEmpty() }

private fun findMoment(c: Call): Json =
    synchronized(moments(c)) { moments(c).firstOrNull { it["timelineId"] == c.str("timelineId") } }
        ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This moment is gone")

/** A comment (or reply) as the caller sees it. */
private fun commentRow(c: Call, m: Json, cm: Json): Json {
    val row = author(c, cm["userId"])
    row += cm
    row["timelineId"] = m["timelineId"]
    row["blocked"] = if ((c.userId to cm["userId"].toString()) in c.store.blocks) 1 else 0
    return row
}

@Suppress("UNCHECKED_CAST")
private fun commentsOf(m: Json): MutableList<Json> = m.getOrPut("comments") { mutableListOf<Json>() } as MutableList<Json>

/* ----------------------------- fun events ----------------------------- */

private fun expired(e: Json) = ((e["expectedTime"] as? Number)?.toLong() ?: 0L) < now()

@Suppress("UNCHECKED_CAST")
private fun attendRow(c: Call, e: Json, userId: String, joinType: Int): Json? {
    val u = c.store.users[userId] ?: return null
    return mutableMapOf(
        "profile" to listUser(c, u), "location" to (u["location"] ?: emptyMap<String, Any?>()),
        "is_host" to if (e["userId"] == userId) 1 else 0, "joinType" to joinType,
        "blocked" to if ((c.userId to userId) in c.store.blocks) 1 else 0,
        "blockedMe" to if ((userId to c.userId) in c.store.blocks) 1 else 0,
        "more" to mapOf("hidden" to (u["hidden"] ?: 0), "hiddenGender" to (u["hiddenGender"] ?: 0)),
    )
}

/** A fun event as the caller sees it. */
private fun companionRow(c: Call, e: Json): Json {
    val me = c.userId
    val attendees = set(e, "attendees")
    val row = author(c, e["userId"])
    row += e.filterKeys { it !in setOf("attendees", "requests", "invites", "likedBy", "reHostRequests", "requestNotes") }
    row["reHost"] = if (me in set(e, "reHostRequests")) 1 else 0
    row["buttonStatus"] = when (me) {
        e["userId"] -> 1
        in attendees -> 2
        in set(e, "requests") -> 3
        in set(e, "invites") -> 4
        else -> 0
    }
    row["asked"] = if (me in set(e, "requests")) 1 else 0
    row["liked"] = if (me in set(e, "likedBy")) 1 else 0
    row["likedCnt"] = set(e, "likedBy").size
    row["attendeesNum"] = attendees.size
    row["attendees"] = attendees.mapNotNull { attendRow(c, e, it, 1) }
    return row
}

/**
 * Events of [owner]'s (the caller when null) for an invite filter: 3 hosting, 4 attending,
 * 5 past (hosted or attended, ended); anything else = all hosted ones.
 */
private fun ownEvents(c: Call, owner: String, filter: Int): List<Json> = synchronized(companions(c)) {
    companions(c).filter { e ->
        val hosts = e["userId"] == owner
        val attends = owner in set(e, "attendees")
        when (filter) {
            3 -> hosts && !expired(e)
            4 -> attends && !expired(e)
            5 -> (hosts || attends) && expired(e)
            else -> hosts
        }
    }
}

private fun findCompanion(c: Call): Json =
    synchronized(companions(c)) { companions(c).firstOrNull { it["companionId"] == c.str("companionId") } }
        ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This event is gone")

private fun companionPage(c: Call, events: List<Json>): List<Json> =
    page(events.filter { !blockedEither(c, it["userId"]) }.sortedBy { (it["departureTime"] as? Number)?.toLong() ?: 0L }
        .map { companionRow(c, it) }, c.int("page", 1), COMPANION_PAGE)

/** The hashtags offered when posting a moment (key = tag id, value = "#tag"), part of user/profileOption. */
internal fun momentHashtags(c: Call): List<Json> = c.store.bag("momentHashtags") {
    listOf("#travel", "#food", "#fitness", "#pets", "#music").mapIndexed { i, t -> mutableMapOf<String, Any?>("key" to 70L + i, "value" to t) }
}

/** A posted tag's text ("#food") from [momentHashtags], by its id. */
private fun hashtagDescr(c: Call, id: String): String = momentHashtags(c).firstOrNull { it["key"].toString() == id }?.get("value")?.toString().orEmpty()

/* ----------------------------- uploads (S3's place) ----------------------------- */

/** Uploaded attachments (shared with upload/file): attachId -> {attachId, url, userId, uploaded}. */
private fun attachments(store: Store) = store.bag("attachments") { LinkedHashMap<String, Json>() }

/**
 * The PUT to a presigned address of upload/awsSign: s3/<attachId>?sig=..; the signature must be the
 * one handed out and the file not empty; the file is then kept (served at the attachment's url) and the attachment uploaded.
 */
internal fun s3Put(store: Store, url: okhttp3.HttpUrl, file: ByteArray): okhttp3.mockwebserver.MockResponse {
    val id = url.pathSegments.last()
    val a = synchronized(store) { attachments(store)[id] }
    return when {
        a == null || url.queryParameter("sig") != store.sign(id, "s3") -> okhttp3.mockwebserver.MockResponse().setResponseCode(403)
        // An empty body gets 400 here and nothing is stored, whereas S3 itself accepts a zero-byte
        // PUT and stores an empty object.
        file.isEmpty() -> okhttp3.mockwebserver.MockResponse().setResponseCode(400)
        else -> okhttp3.mockwebserver.MockResponse().setResponseCode(200).also { synchronized(store) {
            uploadedFiles(store)[a["url"].toString().substringAfterLast('/')] = file; a["uploaded"] = true; a["size"] = file.size.toLong() } }
    }
}

/** The caller's uploaded attachments [ids], each as {id, url, type}; an unknown or unsent one is refused. */
private fun ownUploads(c: Call, ids: List<String>): List<Json> = ids.map { id ->
    val a = attachments(c.store)[id]
    if (a == null || a["userId"] != c.userId || a["uploaded"] == false) throw ApiError(ErrorCode.UNKNOWN, msg = "The upload $id is missing")
    mutableMapOf("id" to id, "url" to a["url"], "type" to 1)
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val MOMENT_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET timeline/list" to { c ->
        c.me()
        var list = visibleMoments(c, typeSet(c.fields["type"]))
        c.fields["profId"]?.takeIf { it.isNotEmpty() && it != "0" }?.let { id -> list = list.filter { it["userId"].toString() == id } }
        if (c.fields["following"] == "1") list = list.filter { (c.userId!! to it["userId"].toString()) in c.store.matches }
        if (c.fields["sort"] == "popular") list = list.sortedByDescending { set(it, "likedBy").size }
        if (c.fields["excludeWatched"] == "1") list = list.filter { c.userId !in set(it, "watchedBy") }
        page(list.map { momentRow(c, it) }, c.int("page", 1), c.int("offset", MOMENT_PAGE))
    },
    "GET timeline/hashtag" to { c ->
        c.me()
        val tag = c.str("hashTagId")
        val list = visibleMoments(c, typeSet(c.fields["type"])).filter { m ->
            @Suppress("UNCHECKED_CAST")
            (m["hashtags"] as? List<Map<String, Any?>>).orEmpty().any { it["id"].toString() == tag }
        }
        page(list.map { momentRow(c, it) }, c.int("page", 1), c.int("offset", MOMENT_PAGE))
    },
    "GET timeline/luxury" to { c ->
        c.me()
        val prof = c.fields["profId"]?.takeIf { it.isNotEmpty() && it != "0" }
        val list = visibleMoments(c, setOf("30")).filter { prof == null || it["userId"].toString() == prof }
        page(list.map { momentRow(c, it) }, c.int("page", 1), c.int("offset", MOMENT_PAGE))
    },
    "POST timeline/delete" to { c ->
        c.me()
        val m = findMoment(c)
        if (m["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Not your moment")
        synchronized(moments(c)) { moments(c).remove(m) }
        mapOf("result" to true)
    },
    "POST timeline/like" to { c ->
        c.me()
        val m = findMoment(c)
        if (c.int("type") == 1) set(m, "likedBy") += c.userId!! else set(m, "likedBy") -= c.userId!!
        if (c.int("type") == 1) notifyPostOwner(c, m["userId"], 10, mapOf("timelineId" to m["timelineId"]))
        mapOf("result" to true)
    },
    "POST timeline/vote" to { c ->
        c.me()
        val m = findMoment(c)
        @Suppress("UNCHECKED_CAST")
        val options = (m["pollOptions"] as? List<Json>).orEmpty()
        if (((m["pollEndTime"] as? Number)?.toLong() ?: 0L) < now()) throw ApiError(ErrorCode.UNKNOWN, msg = "This poll has ended")
        if (options.any { c.userId in set(it, "votes") }) throw ApiError(ErrorCode.UNKNOWN, msg = "You already voted")
        val option = options.firstOrNull { it["optionId"] == c.str("optionId") } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such option")
        set(option, "votes") += c.userId!!
        momentRow(c, m)
    },
    "POST timeline/post" to { c ->
        c.me()
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val poll = c.fields["pollOptions"].orEmpty().takeIf { it.isNotBlank() }
            ?.let { Gson().fromJson(it, Array<String>::class.java).toList() }.orEmpty()
        val attachIds = c.fields["attachIds"].orEmpty().split(',').filter { it.isNotBlank() }
        val content = c.fields["content"].orEmpty()
        if (content.isBlank() && attachIds.isEmpty() && poll.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Nothing to post")
        if (poll.isNotEmpty() && poll.size < 2) throw ApiError(ErrorCode.UNKNOWN, msg = "A poll needs two choices")
        val m: Json = mutableMapOf(
            "timelineId" to id, "userId" to c.userId, "timelineDes" to content, "timelineDate" to now(),
            "timelineType" to when { poll.isNotEmpty() -> "31"; attachIds.isNotEmpty() -> "5"; else -> "2" },
            "attachments" to ownUploads(c, attachIds),
            "hashtags" to c.fields["hashtagIds"].orEmpty().split(',').filter { it.isNotBlank() }.map { mapOf("id" to it, "descr" to hashtagDescr(c, it)) },
            "likedBy" to mutableSetOf<String>(), "comments" to mutableListOf<Json>(),
        )
        if (poll.isNotEmpty()) {
            m["pollOptions"] = poll.mapIndexed { i, s -> mutableMapOf<String, Any?>("optionId" to "$id-o$i", "descr" to s, "votes" to mutableSetOf<String>()) }
            m["pollEndTime"] = now() + (c.fields["pollLength"]?.toLongOrNull() ?: 86_400L)
        }
        synchronized(moments(c)) { moments(c).add(0, m) }
        momentRow(c, m)
    },
    "GET timeline/detail" to { c ->
        c.me()
        val m = findMoment(c)
        if (blockedEither(c, m["userId"])) throw ApiError(ErrorCode.UNKNOWN, msg = "This moment is gone")
        momentRow(c, m)
    },
    "GET timeline/comments" to { c ->
        c.me()
        val m = findMoment(c)
        val all = synchronized(m) { commentsOf(m).toList() }.filter { !blockedEither(c, it["userId"]) }
        val top = all.filter { (it["atCommentId"] ?: "") == "" }.reversed()
        val withReplies = c.fields["withReplies"] == "true"
        page(top, c.int("page", 1), c.int("pageSize", 10)).map { cm ->
            commentRow(c, m, cm).apply {
                this["replies"] = if (withReplies) all.filter { it["atCommentId"] == cm["commentId"] }.reversed().map { commentRow(c, m, it) } else emptyList()
            }
        }
    },
    "POST timeline/comment" to { c ->
        c.me()
        val m = findMoment(c)
        val text = c.str("content").trim()
        if (text.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Write something first")
        val parent = c.fields["commentId"].orEmpty()
        if (parent.isNotEmpty() && synchronized(m) { commentsOf(m).none { it["commentId"] == parent } }) {
            throw ApiError(ErrorCode.UNKNOWN, msg = "This comment is gone")
        }
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        synchronized(m) {
            commentsOf(m) += mutableMapOf<String, Any?>("commentId" to id, "userId" to c.userId, "commentContent" to text,
                "created" to now(), "atCommentId" to parent)
        }
        notifyPostOwner(c, m["userId"], 11, mapOf("timelineId" to m["timelineId"]))
        mapOf("commentId" to id)
    },
    "POST timeline/markVideoVisited" to { c ->
        c.me()
        val id = c.str("attachId")
        @Suppress("UNCHECKED_CAST")
        val m = synchronized(moments(c)) {
            moments(c).firstOrNull { mm -> (mm["attachments"] as? List<Map<String, Any?>>).orEmpty().any { it["id"].toString() == id && it["video"] != null } }
        } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This video is gone")
        set(m, "watchedBy") += c.userId!!
        mapOf("result" to true)
    },
    "POST timeline/comment/delete" to { c ->
        c.me()
        val id = c.str("commentId")
        val m = synchronized(moments(c)) { moments(c).firstOrNull { mm -> commentsOf(mm).any { it["commentId"] == id } } }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This comment is gone")
        synchronized(m) {
            val cm = commentsOf(m).first { it["commentId"] == id }
            // The commenter or the moment's author may delete; replies to it go with it.
            if (cm["userId"] != c.userId && m["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Not your comment")
            commentsOf(m).removeAll { it["commentId"] == id || it["atCommentId"] == id }
        }
        mapOf("result" to true)
    },
    "POST timeline/postLuxury" to { c ->
        c.me()
        val attachIds = c.fields["attachIds"].orEmpty().split(',').filter { it.isNotBlank() }
        if (attachIds.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Add a photo first")
        @Suppress("UNCHECKED_CAST")
        val captions = c.fields["captions"].orEmpty().takeIf { it.isNotBlank() }
            ?.let { Gson().fromJson(it, List::class.java) as List<List<Map<String, Any?>>> }.orEmpty()
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val m: Json = mutableMapOf(
            "timelineId" to id, "userId" to c.userId, "timelineDes" to c.fields["content"].orEmpty(), "timelineDate" to now(),
            "timelineType" to "30",
            "attachments" to ownUploads(c, attachIds).mapIndexed { i, a -> a + ("hashtags" to captions.getOrNull(i).orEmpty()) },
            "hashtags" to c.fields["hashtagIds"].orEmpty().split(',').filter { it.isNotBlank() }.map { mapOf("id" to it, "descr" to hashtagDescr(c, it)) },
            "likedBy" to mutableSetOf<String>(), "comments" to mutableListOf<Json>(),
        )
        synchronized(moments(c)) { moments(c).add(0, m) }
        momentRow(c, m)
    },
    "GET topicRoom/detail" to { c ->
        c.me()
        val rooms = c.store.bag("topicRooms") { mutableListOf<Json>() }
        synchronized(rooms) { rooms.filter { it["roomId"] == c.str("roomId") } }.map { room ->
            mapOf("roomId" to room["roomId"], "ownerId" to room["ownerId"], "title" to room["title"],
                "description" to room["description"], "coverId" to room["coverId"])
        }
    },
    "GET companion/list" to { c ->
        c.me()
        val filter = c.fields["type"]?.toIntOrNull() ?: 0
        val events = when {
            filter in 3..5 || c.int("isPast", 0) == 1 -> ownEvents(c, c.userId!!, if (c.int("isPast", 0) == 1) 5 else filter)
            else -> synchronized(companions(c)) {
                companions(c).filter { !expired(it) && (filter == 0 || (it["inviteType"] as? Number)?.toInt() == filter) }
            }
        }
        companionPage(c, events)
    },
    "GET companion/userList" to { c ->
        c.me()
        val only = c.fields["companionId"].orEmpty()
        companionPage(c, ownEvents(c, c.str("userId"), c.fields["inviteType"]?.toIntOrNull() ?: 0).filter { only.isEmpty() || it["companionId"] == only })
    },
    "POST companion/request" to { c ->
        c.me()
        val e = findCompanion(c)
        val me = c.userId!!
        when {
            e["userId"] == me -> throw ApiError(ErrorCode.UNKNOWN, msg = "This is your event")
            me in set(e, "attendees") -> throw ApiError(ErrorCode.UNKNOWN, msg = "You are already going")
            c.int("type", 1) == 2 -> if (!expired(e)) throw ApiError(ErrorCode.UNKNOWN, msg = "This event has not ended") else set(e, "reHostRequests") += me
            expired(e) -> throw ApiError(ErrorCode.UNKNOWN, msg = "This event has ended")
            (e["anyoneCanAttend"] as? Number)?.toInt() == 1 -> set(e, "attendees") += me
            else -> {
                set(e, "requests") += me
                @Suppress("UNCHECKED_CAST")
                (e.getOrPut("requestNotes") { mutableMapOf<String, String>() } as MutableMap<String, String>)[me] = c.fields["content"].orEmpty()
                // The host gets the request in our chat ("asks to join", 33), answered from there.
                keepChatMessage(c.store, me, e["userId"].toString(), 33, c.fields["content"].orEmpty(),
                    companyInfo = e.filterKeys { it in setOf("companionId", "title", "type", "destination", "departureTime", "expectedTime") } + ("joinStatus" to 0))
            }
        }
        mapOf("result" to true)
    },
    "POST companion/delete" to { c ->
        c.me()
        val e = findCompanion(c)
        if (e["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Not your event")
        synchronized(companions(c)) { companions(c).remove(e) }
        mapOf("result" to true)
    },
    "POST companion/accept" to { c ->
        c.me()
        val e = findCompanion(c)
        val who = c.str("userId")
        if (expired(e)) throw ApiError(ErrorCode.UNKNOWN, msg = "This event has ended")
        when {
            // The host lets a requester in.
            e["userId"] == c.userId && who in set(e, "requests") -> set(e, "requests") -= who
            // An invited member takes the invite.
            who == c.userId && who in set(e, "invites") -> set(e, "invites") -= who
            else -> throw ApiError(ErrorCode.UNKNOWN, msg = "Nothing to accept")
        }
        set(e, "attendees") += who
        // The request (33, from the requester) or invites (48, to the invitee) in our chats read as answered.
        @Suppress("UNCHECKED_CAST")
        httpMessages(c).filter { (it["type"] == "33" && it["from"] == who || it["type"] == "48" && it["to"] == who) &&
            (it["companyInfo"] as? Map<String, Any?>)?.get("companionId") == e["companionId"] }
            .forEach { it["companyInfo"] = (it["companyInfo"] as Map<String, Any?>) + ("joinStatus" to 1) }
        mapOf("result" to true)
    },
    "POST companion/like" to { c ->
        c.me()
        val e = findCompanion(c)
        if (c.int("type") == 1) set(e, "likedBy") += c.userId!! else set(e, "likedBy") -= c.userId!!
        mapOf("result" to true)
    },
    "GET companion/attendees" to { c ->
        c.me()
        val e = findCompanion(c)
        val status = c.int("status", 1)
        val ids = if (status == 0) {
            if (e["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Only the host sees requests")
            set(e, "requests").toList()
        } else listOf(e["userId"].toString()) + set(e, "attendees")
        page(ids.mapNotNull { attendRow(c, e, it, if (status == 0) 0 else 1) }, c.int("page", 1), 20)
    },
    "POST upload/awsSign" to { c ->
        c.me()
        if (c.str("fileSize").toLong() <= 0L) throw ApiError(ErrorCode.UNKNOWN, msg = "The file is empty")
        val id = (c.store.bag("attachSeq") { java.util.concurrent.atomic.AtomicLong(5000) }.incrementAndGet()).toString()
        val ext = c.fields["fileExt"].orEmpty().ifEmpty { "bin" }
        val url = fileUrl(c.store, "$id.$ext")
        attachments(c.store)[id] = mutableMapOf("id" to id, "attachId" to id, "url" to url, "userId" to c.userId,
            "fileType" to c.fields["fileType"], "duration" to (c.fields["duration"]?.toLongOrNull() ?: 0L), "uploaded" to false)
        mapOf("s3url" to "${c.store.bag("s3Base") { "" }}$id?sig=${c.store.sign(id, "s3")}", "attachId" to id.toInt(), "url" to url)
    },
    // A video posted from the moment screen: kept on the profile and shown in the moments as type 18.
    "POST video/addProfileVideo" to { c ->
        val me = c.me()
        val video = ownUploads(c, listOf(c.str("attachId"))).single()
        val cover = ownUploads(c, listOf(c.str("coverId"))).single()
        val entry = mapOf("attachId" to video["id"], "id" to video["id"], "url" to video["url"], "mediaFileUrl" to video["url"],
            "coverAttachId" to cover["id"], "coverUrl" to cover["url"], "mediaThumbnailFileUrl" to cover["url"])
        @Suppress("UNCHECKED_CAST")
        (me.getOrPut("profileVideo") { mutableListOf<Map<String, Any?>>() } as MutableList<Map<String, Any?>>) += entry
        val duration = attachments(c.store)[video["id"]]?.get("duration") ?: 0L
        val m: Json = mutableMapOf(
            "timelineId" to UUID.randomUUID().toString().replace("-", "").take(16), "userId" to c.userId,
            "timelineDes" to c.fields["content"].orEmpty(), "timelineDate" to now(), "timelineType" to "18",
            "attachments" to listOf(mapOf("id" to video["id"], "url" to cover["url"], "type" to 1,
                "video" to mapOf("url" to video["url"], "duration" to duration), "cover" to mapOf("url" to cover["url"]))),
            "hashtags" to c.fields["tags"].orEmpty().split(',').map { it.trim() }.filter { it.isNotBlank() }.map { mapOf("id" to it, "descr" to hashtagDescr(c, it)) },
            "likedBy" to mutableSetOf<String>(), "comments" to mutableListOf<Json>(),
        )
        synchronized(moments(c)) { moments(c).add(0, m) }
        entry
    },
)
