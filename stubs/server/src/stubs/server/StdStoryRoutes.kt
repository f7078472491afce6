package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/**
 * The app center's STD treatment stories ("stdTreatment/...") and inspirational stories
 * ("inspirationalStory/..."): posting (fields "story[...]"), the list (newest or most liked, of one
 * condition or all), likes and comments. A story: storyId, userId, its sections, disability (a
 * condition key), anonymous ("1": the author is not shown), attachments, voters (user ids),
 * comments ({commentId, userId, content}), time.
 */
private fun stories(c: Call, kind: String) = c.store.bag(kind) { mutableListOf<Json>() }

/** The sections each kind of story has; the first ones are needed. */
private val STORY_FIELDS = mapOf(
    "treatmentStories" to (listOf("title", "details", "dosages", "efficacy", "sideEffects") to listOf("otherTreatments", "advice")),
    "inspirationalStories" to (listOf("subject", "text") to listOf("advice")),
)

private fun blocked(c: Call, userId: Any?) = (c.userId to userId) in c.store.blocks || (userId to c.userId) in c.store.blocks

private fun author(c: Call, userId: Any?): Json = c.store.users[userId.toString()]?.let { listUser(c, it).toMutableMap() } ?: mutableMapOf("userId" to userId)

private fun commentOut(c: Call, m: Json): Json = author(c, m["userId"]).filterKeys { it in setOf("userId", "username", "avatar") }.toMutableMap().apply {
    put("avatarThumb", get("avatar")); put("commentId", m["commentId"]); put("content", m["content"])
}

@Suppress("UNCHECKED_CAST")
private fun storyOut(c: Call, s: Json): Json {
    val anonymous = s["anonymous"] == "1"
    val profile = if (anonymous) mutableMapOf<String, Any?>("userId" to s["userId"]) else author(c, s["userId"])
    val voters = s["voters"] as MutableSet<String>
    val comments = (s["comments"] as MutableList<Json>).filter { !blocked(c, it["userId"]) }
    return s.filterKeys { it !in setOf("voters", "comments") }.toMutableMap().apply {
        put("profile", profile)
        put("username", if (anonymous) "" else profile["username"])
        put("voters", voters.map { v -> author(c, v).filterKeys { it in setOf("userId", "username", "avatar") } })
        put("isVoted", if (c.userId in voters) 1 else 0)
        put("commentCnt", comments.size)
        put("comments", comments.takeLast(3).reversed().map { commentOut(c, it) })
    }
}

private fun story(c: Call, kind: String): Json =
    stories(c, kind).firstOrNull { it["storyId"] == c.str("storyId") && !blocked(c, it["userId"]) }
        ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This story no longer exists.")

private fun storyRoutes(path: String, kind: String): Map<String, (Call) -> Any?> = mapOf(
    "GET $path/list" to { c ->
        c.me()
        val size = 10
        val page = c.int("page_num", 1).coerceAtLeast(1)
        val disability = c.fields["disability"].orEmpty()
        var list = stories(c, kind).filter { !blocked(c, it["userId"]) && (disability.isEmpty() || it["disability"] == disability) }.reversed()
        if (c.fields["sort"] == "popular") list = list.sortedByDescending { (it["voters"] as Set<*>).size }
        list.drop((page - 1) * size).take(size).map { storyOut(c, it) }
    },
    "POST $path/add" to { c ->
        c.me()
        val (needed, optional) = STORY_FIELDS.getValue(kind)
        val story: Json = mutableMapOf("storyId" to java.util.UUID.randomUUID().toString(), "userId" to c.userId)
        for (f in needed + optional) {
            val v = c.fields["story[$f]"]?.trim().orEmpty()
            if (v.isEmpty() && f in needed) throw ApiError(ErrorCode.UNKNOWN, msg = "Please fill in every part of your story.")
            story[f] = v
        }
        val disability = c.fields["story[disability]"]?.toLongOrNull() ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Please choose what you are living with.")
        story["disability"] = disability.toString()
        story["anonymous"] = if (c.fields["story[anonymous]"] == "1") "1" else "0"
        val uploaded = c.store.bag("attachments") { LinkedHashMap<String, Json>() }
        story["attachments"] = c.fields.filterKeys { it.startsWith("attaches[") }.toSortedMap().values.map { id ->
            val a = synchronized(c.store) { uploaded[id] }?.takeIf { it["userId"] == c.userId } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown photo.")
            mapOf("id" to id, "url" to a["url"])
        }
        story["voters"] = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        story["comments"] = mutableListOf<Json>()
        story["time"] = System.currentTimeMillis() / 1000
        stories(c, kind).add(story)
        mapOf("storyId" to story["storyId"])
    },
    "POST $path/vote" to { c ->
        c.me()
        @Suppress("UNCHECKED_CAST")
        mapOf("result" to (story(c, kind)["voters"] as MutableSet<String>).add(c.userId!!))
    },
    "GET $path/comments" to { c ->
        c.me()
        @Suppress("UNCHECKED_CAST")
        val comments = (story(c, kind)["comments"] as MutableList<Json>).filter { !blocked(c, it["userId"]) }.reversed()
        val page = c.int("page_num", 1).coerceAtLeast(1)
        mapOf("list" to comments.drop((page - 1) * 20).take(20).map { commentOut(c, it) })
    },
    "POST $path/comment" to { c ->
        c.me()
        val content = c.str("content").trim()
        if (content.isEmpty() || content.length > 4000) throw ApiError(ErrorCode.UNKNOWN, msg = "A comment has 1 to 4000 characters.")
        val comment: Json = mutableMapOf("commentId" to java.util.UUID.randomUUID().toString(), "userId" to c.userId, "content" to content,
            "time" to System.currentTimeMillis() / 1000)
        @Suppress("UNCHECKED_CAST")
        (story(c, kind)["comments"] as MutableList<Json>).add(comment)
        commentOut(c, comment)
    },
    "POST $path/deleteComment" to { c ->
        c.me()
        @Suppress("UNCHECKED_CAST")
        val comments = story(c, kind)["comments"] as MutableList<Json>
        if (!comments.removeIf { it["commentId"] == c.str("commentId") && it["userId"] == c.userId }) {
            throw ApiError(ErrorCode.UNKNOWN, msg = "This comment no longer exists.")
        }
        mapOf("result" to true)
    },
)

internal val STD_STORY_ROUTES: Map<String, (Call) -> Any?> =
    storyRoutes("stdTreatment", "treatmentStories") + storyRoutes("inspirationalStory", "inspirationalStories")
