/*
 * Keeps the app-center tiles, each user's chosen apps, tap counts and star reviews, plus the
 * votes, subscriptions and comments on profile "more info" stories and the likes and comments on
 * help-center posts, all in the store's bags, and exposes them as handlers keyed by "METHOD path".
 * Every handler calls c.me() before anything else. The stories and help posts themselves are read
 * from user profiles on each request, and only what others did with them lives in the bags.
 * Handlers that list reviews, posts or comments drop those whose author and the caller block each
 * other, in either direction. A joke is posted through the moment route and then retyped to 15.
 */
package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/**
 * The app center items (seed "appCenter": a list of {id, itemTitle?, itemDetail?, created?,
 * contestId?, hashtag?}, else every tile of the app's own list, in that order). id is the tile's
 * jumpType; empty texts keep the app's own. created orders "newest" (later index = newer).
 */
@Suppress("UNCHECKED_CAST")
private fun appCenterItems(c: Call): List<Json> = c.store.bag("appCenterItems") {
    val seeded = (c.store.seedData["appCenter"] as? List<Map<String, Any?>>)?.map { it.toMutableMap() }
    (seeded ?: DEFAULT_APP_CENTER_IDS.map { mutableMapOf<String, Any?>("id" to it) }).mapIndexed { index, item ->
        item.apply {
            this["id"] = (this["id"] as? Number)?.toInt() ?: this["id"].toString().toInt()
            putIfAbsent("itemTitle", "")
            putIfAbsent("itemDetail", "")
            putIfAbsent("created", index.toLong())
            // The help fund (51) names the running help-fund round (a seed contest of type 2) and the tag of its posts.
            if (this["id"] == 51) helpFundRound(c)?.let { putIfAbsent("contestId", it["id"].toString()); putIfAbsent("hashtag", it["hashtag"]) }
            putIfAbsent("contestId", "")
            putIfAbsent("hashtag", mapOf("id" to 0, "descr" to ""))
        }
    }.toMutableList()
}

/** Tiles of the app (AppCenterManager's list: each jumpType with a tile and an action), oldest first. */
private val DEFAULT_APP_CENTER_IDS = listOf(
    3, 5, 6, 8, 9, 11, 12, 13, 15, 16, 17, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 36, 43, 44, 47,
    34, 35, 38, 41, 42, 45, 46, 49, 50, 51, 53, 55, 56, 58, 63, 64
)

/** The help-fund round running now: the first seed contest of type 2 not ended. */
@Suppress("UNCHECKED_CAST")
private fun helpFundRound(c: Call): Map<String, Any?>? = (c.store.seedData["contests"] as? List<Map<String, Any?>>).orEmpty()
    .firstOrNull { (it["type"] as? Number)?.toInt() == 2 && (it["endTime"].toString().toLongOrNull() ?: 0) > System.currentTimeMillis() / 1000 }

/** userId -> the ids of the user's own apps, in their order. */
private fun myApps(c: Call) = c.store.bag("appCenterMyApps") { mutableMapOf<String, MutableList<Int>>() }

/** item id -> taps. */
private fun appCenterTaps(c: Call) = c.store.bag("appCenterTaps") { mutableMapOf<Int, Int>() }

/** Reviews: reviewId, appCenterId, userId, score (1-5), content, created, voters (user ids). */
private fun appCenterReviews(c: Call) = c.store.bag("appCenterReviews") { mutableListOf<Json>() }

private fun itemId(c: Call, name: String): Int {
    val id = c.int(name)
    if (appCenterItems(c).none { it["id"] == id }) throw ApiError(ErrorCode.UNKNOWN, msg = "No such app.")
    return id
}

/** Reviews of [appCenterId] the caller may see (no blocks either way), newest first. */
private fun visibleReviews(c: Call, appCenterId: Int): List<Json> {
    val me = c.userId!!
    return appCenterReviews(c).filter { r ->
        val author = r["userId"].toString()
        r["appCenterId"] == appCenterId && c.store.users.containsKey(author) &&
            (me to author) !in c.store.blocks && (author to me) !in c.store.blocks
    }.sortedByDescending { it["created"] as Long }
}

/** A review as the app reads it: its author's name and avatar, and whether the caller liked it. */
private fun reviewOut(c: Call, r: Json): Json {
    val author = c.store.users[r["userId"].toString()].orEmpty()
    val voters = r["voters"] as MutableSet<String>
    return mutableMapOf(
        "reviewId" to r["reviewId"], "userId" to r["userId"], "username" to author["username"],
        "avatar" to (author["avatar"] ?: ""), "score" to r["score"], "content" to r["content"],
        "voteCnt" to voters.size, "isVoted" to if (c.userId in voters) 1 else 0,
        "hidden" to ((author["hidden"] as? Number)?.toInt() ?: 0),
        "hiddenGender" to ((author["hiddenGender"] as? Number)?.toInt() ?: 0),
    )
}

private fun averageScore(reviews: List<Json>): Double =
    if (reviews.isEmpty()) 0.0 else reviews.sumOf { (it["score"] as Number).toInt() } * 1.0 / reviews.size

private fun ownReview(c: Call): Json {
    val review = appCenterReviews(c).firstOrNull { it["reviewId"] == c.str("reviewId") }
        ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This review no longer exists.")
    if (review["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "This is not your review.")
    return review
}

private fun score(c: Call): Int = c.int("score").also {
    if (it !in 1..5) throw ApiError(ErrorCode.UNKNOWN, msg = "Please rate from 1 to 5 stars.")
}

/*
 * "More info" posts (quotes, body shape, ...): a user's post of a category is the story their
 * profile keeps under the category's name (saved by "POST user/updateMoreInfo": {content,
 * smallerContent?, attachments}). What others do with it is kept here per (category, author):
 * voters / subscribers (user ids), comments [{commentId, userId, content, created}], and when its
 * current text was first seen (it orders "newest").
 */
private fun moreInfoStates(c: Call) = c.store.bag("moreInfoStates") { java.util.concurrent.ConcurrentHashMap<String, Json>() }

/** Category name -> id (ids are given out as names are first seen). */
private fun moreInfoCategories(c: Call) = c.store.bag("moreInfoCategories") { java.util.concurrent.ConcurrentHashMap<String, Int>() }

private fun categoryIdOf(c: Call, name: String): Int = synchronized(moreInfoCategories(c)) {
    moreInfoCategories(c).getOrPut(name) { moreInfoCategories(c).size + 1 }
}

/** The category a request names, by id ("3") or by name ("favoriteQuotes"). */
private fun categoryNameOf(c: Call, idOrName: String): String =
    idOrName.toIntOrNull()?.let { id -> moreInfoCategories(c).entries.firstOrNull { it.value == id }?.key }
        ?: idOrName.takeIf { it.toIntOrNull() == null }
        ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such category.")

@Suppress("UNCHECKED_CAST")
private fun storyOf(c: Call, name: String, userId: String): Map<String, Any?>? =
    (c.store.users[userId]?.get(name) as? Map<String, Any?>)?.takeIf { it["content"]?.toString().orEmpty().isNotBlank() }

/** The post of [userId] in category [name] (its story plus what others did with it), or null. */
private fun moreInfoPost(c: Call, name: String, userId: String): Json? {
    val story = storyOf(c, name, userId) ?: return null
    val state = moreInfoStates(c).getOrPut("$name|$userId") {
        mutableMapOf("voters" to mutableSetOf<String>(), "subscribers" to mutableSetOf<String>(), "comments" to mutableListOf<Json>())
    }
    synchronized(state) {
        if (state["seenContent"] != story["content"]) {
            state["seenContent"] = story["content"]; state["created"] = System.nanoTime()
        }
    }
    state["categoryName"] = name; state["userId"] = userId
    state["content"] = story["content"]; state["smallerContent"] = story["smallerContent"] ?: ""
    state["attachments"] = story["attachments"] ?: emptyList<Any>()
    return state
}

private fun blockedEitherWay(c: Call, other: Any?): Boolean =
    (c.userId to other.toString()) in c.store.blocks || (other.toString() to c.userId) in c.store.blocks

private fun findPost(c: Call): Json {
    val userId = c.str("userId")
    return moreInfoPost(c, categoryNameOf(c, c.str("categoryId")), userId)?.takeIf { !blockedEitherWay(c, userId) }
        ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This post no longer exists.")
}

@Suppress("UNCHECKED_CAST")
private fun postComments(post: Json) = post["comments"] as MutableList<Json>

@Suppress("UNCHECKED_CAST")
private fun postSet(post: Json, key: String) = post[key] as MutableSet<String>

private fun authorOf(c: Call, userId: Any?): Json {
    val u = c.store.users[userId.toString()].orEmpty()
    return mutableMapOf(
        "userId" to userId, "username" to (u["username"] ?: ""), "avatar" to (u["avatar"] ?: ""),
        "age" to (u["age"] ?: 0), "gender" to (u["gender"] ?: 0), "location" to (u["location"] ?: emptyMap<String, Any?>()),
        "member" to (u["member"] ?: 0), "verified" to (u["verified"] ?: 0), "verifiedIncome" to (u["verifiedIncome"] ?: 0),
        "hidden" to (u["hidden"] ?: 0), "hiddenGender" to (u["hiddenGender"] ?: 0),
    )
}

private fun commentOut(c: Call, cm: Json): Json = authorOf(c, cm["userId"]).apply {
    this["commentId"] = cm["commentId"]; this["content"] = cm["content"]
}

private fun visibleComments(c: Call, post: Json): List<Json> =
    synchronized(post) { postComments(post).toList() }.filter { !blockedEitherWay(c, it["userId"]) }.sortedByDescending { it["created"] as Long }

private fun postOut(c: Call, post: Json): Json = authorOf(c, post["userId"]).apply {
    val comments = visibleComments(c, post)
    this["categoryName"] = post["categoryName"]
    this["categoryId"] = categoryIdOf(c, post["categoryName"].toString())
    this["content"] = post["content"]; this["smallerContent"] = post["smallerContent"]
    this["attachments"] = post["attachments"]; this["videoAttachments"] = emptyList<Any>()
    this["comments"] = comments.take(2).map { commentOut(c, it) }
    this["totalCommentNum"] = comments.size
    this["voteCnt"] = postSet(post, "voters").size
    this["voted"] = if (c.userId in postSet(post, "voters")) 1 else 0
    this["subscribed"] = if (c.userId in postSet(post, "subscribers")) 1 else 0
    this["blocked"] = 0; this["blockedMe"] = 0
}

/*
 * Help center: a user's post is the "helpCenter" their profile keeps ({helpContent, helpType},
 * saved by "POST user/helpCenter"). Likes and comments of it are kept here per author.
 */
private fun helpLikes(c: Call) = c.store.bag("helpCenterLikes") { java.util.concurrent.ConcurrentHashMap<String, MutableSet<String>>() }
private fun helpComments(c: Call) = c.store.bag("helpCenterComments") { java.util.concurrent.ConcurrentHashMap<String, MutableList<Json>>() }

@Suppress("UNCHECKED_CAST")
private fun helpOf(c: Call, userId: String): Map<String, Any?>? =
    (c.store.users[userId]?.get("helpCenter") as? Map<String, Any?>)?.takeIf { it["helpContent"]?.toString().orEmpty().isNotBlank() }

private fun helpAuthor(c: Call): String {
    val userId = c.str("userId")
    if (helpOf(c, userId) == null || blockedEitherWay(c, userId)) throw ApiError(ErrorCode.UNKNOWN, msg = "This post no longer exists.")
    return userId
}

@Suppress("UNCHECKED_CAST")
private fun helpUser(c: Call, userId: String): Json {
    val u = c.store.users[userId].orEmpty()
    val loc = (u["location"] as? Map<String, Any?>).orEmpty()
    return mutableMapOf(
        "userId" to userId, "username" to (u["username"] ?: ""), "avatar" to (u["avatar"] ?: ""), "age" to (u["age"] ?: 0),
        "gender" to (u["gender"] ?: 0), "city" to (loc["city"] ?: ""), "stateAbbr" to (loc["stateAbbr"] ?: loc["state"] ?: ""),
        "countCode" to (loc["countCode"] ?: ""), "member" to (u["member"] ?: 0), "verified" to (u["verified"] ?: 0),
        "hidden" to (u["hidden"] ?: 0), "hiddenGender" to (u["hiddenGender"] ?: 0),
    )
}

private fun visibleHelpComments(c: Call, author: String): List<Json> =
    helpComments(c)[author].orEmpty().toList().filter { !blockedEitherWay(c, it["userId"]) }.reversed()

private fun helpCommentOut(c: Call, cm: Json): Json = helpUser(c, cm["userId"].toString()).apply {
    this["commentId"] = cm["commentId"]; this["content"] = cm["content"]
    this["hidden"] = this["hidden"].toString(); this["hiddenGender"] = this["hiddenGender"].toString()
}

private fun now() = System.currentTimeMillis()

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val APP_CENTER_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET appCenter/items" to { c ->
        c.me()
        val items = appCenterItems(c).map { item ->
            val id = item["id"] as Int
            val reviews = visibleReviews(c, id)
            mutableMapOf<String, Any?>(
                "id" to id, "itemTitle" to item["itemTitle"], "itemDetail" to item["itemDetail"],
                "reviewCnt" to reviews.size, "avgScore" to averageScore(reviews),
                "reviewList" to reviews.take(3).map { reviewOut(c, it) },
                "contestId" to item["contestId"], "hashtag" to item["hashtag"],
            ) to item
        }
        val taps = appCenterTaps(c)
        when (c.int("sort", 1)) {
            2 -> items.sortedWith(compareByDescending<Pair<Json, Json>> { taps[it.first["id"] as Int] ?: 0 }
                .thenByDescending { it.first["reviewCnt"] as Int })
            else -> items.sortedByDescending { (it.second["created"] as Number).toLong() }
        }.map { it.first }
    },
    "GET appCenter/myApps" to { c ->
        c.me()
        myApps(c)[c.userId!!].orEmpty().toList()
    },
    "POST appCenter/myApps" to { c ->
        c.me()
        val ids = c.fields["ids"].orEmpty().split(",").filter { it.isNotBlank() }.map {
            it.trim().toIntOrNull() ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Bad app id: $it")
        }.distinct()
        val known = appCenterItems(c).map { it["id"] as Int }.toSet()
        ids.firstOrNull { it !in known }?.let { throw ApiError(ErrorCode.UNKNOWN, msg = "No such app: $it") }
        myApps(c)[c.userId!!] = ids.toMutableList()
        mapOf("result" to true)
    },
    "POST appCenter/track" to { c ->
        c.me()
        val id = itemId(c, "id")
        appCenterTaps(c)[id] = (appCenterTaps(c)[id] ?: 0) + 1
        mapOf("result" to true)
    },
    "GET contest/list" to { c ->
        c.me()
        // Contests come from the seed ("contests": {id, type, isPopup, endTime}); none by default.
        val type = c.int("type", 0)
        (c.store.seedData["contests"] as? List<Map<String, Any?>>).orEmpty()
            .filter { type == 0 || (it["type"] as? Number)?.toInt() == type }
            .map { mapOf("id" to it["id"].toString(), "isPopup" to (it["isPopup"] ?: "1").toString(), "endTime" to (it["endTime"] ?: "").toString()) }
    },
    "GET appCenter/reviews" to { c ->
        c.me()
        val id = itemId(c, "appCenterId")
        val reviews = visibleReviews(c, id)
        val groups = MutableList(5) { 0 }
        reviews.forEach { groups[(it["score"] as Number).toInt() - 1]++ }
        mapOf(
            "list" to page(reviews, c.int("page", 1), 20).map { reviewOut(c, it) },
            "countInfo" to mapOf(
                "reviewCnt" to reviews.size, "avgScore" to averageScore(reviews), "scoreGroupCnt" to groups,
                "isReviewed" to if (appCenterReviews(c).any { it["appCenterId"] == id && it["userId"] == c.userId }) 1 else 0,
            ),
        )
    },
    "POST appCenter/review/add" to { c ->
        c.me()
        val id = itemId(c, "appCenterId")
        if (appCenterReviews(c).any { it["appCenterId"] == id && it["userId"] == c.userId }) {
            throw ApiError(ErrorCode.UNKNOWN, msg = "You have already reviewed this app.")
        }
        val review = mutableMapOf<String, Any?>(
            "reviewId" to "r${appCenterReviews(c).size + 1}_${System.nanoTime()}", "appCenterId" to id,
            "userId" to c.userId, "score" to score(c), "content" to c.fields["content"].orEmpty().trim(),
            "created" to System.currentTimeMillis(), "voters" to mutableSetOf<String>(),
        )
        appCenterReviews(c).add(review)
        reviewOut(c, review)
    },
    "POST appCenter/review/edit" to { c ->
        c.me()
        val review = ownReview(c)
        review["score"] = score(c)
        review["content"] = c.fields["content"].orEmpty().trim()
        mapOf("result" to true)
    },
    "POST appCenter/review/like" to { c ->
        c.me()
        val review = appCenterReviews(c).firstOrNull { it["reviewId"] == c.str("reviewId") }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This review no longer exists.")
        val voters = review["voters"] as MutableSet<String>
        if (!voters.remove(c.userId!!)) voters.add(c.userId!!)
        mapOf("result" to true)
    },
    "POST appCenter/review/delete" to { c ->
        c.me()
        appCenterReviews(c).remove(ownReview(c))
        mapOf("result" to true)
    },

    "POST timeline/postJoke" to { c ->
        c.me()
        if (c.fields["content"].isNullOrBlank()) throw ApiError(ErrorCode.UNKNOWN, msg = "Write your joke first.")
        // A joke is a moment of type 15 (the friendly jokes list asks for that type).
        @Suppress("UNCHECKED_CAST")
        val row = MOMENT_ROUTES.getValue("POST timeline/post")(c) as Json
        val moments = c.store.bag("moments") { mutableListOf<Json>() }
        synchronized(moments) { moments.first { it["timelineId"] == row["timelineId"] }["timelineType"] = "15" }
        row.apply { this["timelineType"] = "15" }
    },
    "GET moreInfo/list" to { c ->
        c.me()
        val name = c.str("categoryName")
        val keyword = c.fields["keyword"].orEmpty().trim()
        val author = c.fields["userId"].orEmpty()
        val sort = c.fields["sort"].orEmpty()
        var list = c.store.users.keys.toList().mapNotNull { moreInfoPost(c, name, it) }.filter { !blockedEitherWay(c, it["userId"]) }
        if (keyword.isNotEmpty()) list = list.filter { "${it["content"]} ${it["smallerContent"]}".contains(keyword, ignoreCase = true) }
        if (author.isNotEmpty()) list = list.filter { it["userId"] == author }
        if (c.fields["type"] == "subscribe") list = list.filter { c.userId in postSet(it, "subscribers") }
        sort.toIntOrNull()?.let { gender -> list = list.filter { (c.store.users[it["userId"].toString()]?.get("gender") as? Number)?.toInt() == gender } }
        list = if (sort == "popular") list.sortedByDescending { postSet(it, "voters").size } else list.sortedByDescending { (it["created"] as Number).toLong() }
        page(list, c.int("page", 1), c.int("size", 20)).map { postOut(c, it) }
    },
    "GET moreInfo/comments" to { c ->
        c.me()
        visibleComments(c, findPost(c)).drop(c.int("from", 0)).take(c.int("size", 20)).map { commentOut(c, it) }
    },
    "POST moreInfo/comment" to { c ->
        c.me()
        val post = findPost(c)
        val text = c.fields["content"].orEmpty().trim()
        if (text.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Write a comment first.")
        val comment = mutableMapOf<String, Any?>("commentId" to java.util.UUID.randomUUID().toString().take(12), "userId" to c.userId,
            "content" to text, "created" to now())
        synchronized(post) { postComments(post).add(comment) }
        commentOut(c, comment)
    },
    "POST moreInfo/comment/delete" to { c ->
        c.me()
        val id = c.str("commentId")
        val post = moreInfoStates(c).values.firstOrNull { p -> synchronized(p) { postComments(p).any { it["commentId"] == id } } }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This comment no longer exists.")
        synchronized(post) {
            val comment = postComments(post).first { it["commentId"] == id }
            // The commenter or the post's author may delete it.
            if (comment["userId"] != c.userId && post["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "This is not your comment.")
            postComments(post).remove(comment)
        }
        mapOf("result" to true)
    },
    "POST moreInfo/vote" to { c ->
        c.me()
        val voters = postSet(findPost(c), "voters")
        if (c.int("type") == 1) voters.add(c.userId!!) else voters.remove(c.userId!!)
        mapOf("result" to true)
    },
    "POST moreInfo/subscribe" to { c ->
        c.me()
        postSet(findPost(c), "subscribers").add(c.userId!!)
        mapOf("result" to true)
    },
    "POST moreInfo/unsubscribe" to { c ->
        c.me()
        postSet(findPost(c), "subscribers").remove(c.userId!!)
        mapOf("result" to true)
    },
    "GET helpCenter/list" to { c ->
        c.me()
        val sort = c.fields["sort"].orEmpty()
        val only = c.fields["userId"].orEmpty()
        var authors = c.store.users.keys.filter { helpOf(c, it) != null && !blockedEitherWay(c, it) }
        if (only.isNotEmpty()) authors = authors.filter { it == only }
        when (sort) {
            "askforhelp" -> authors = authors.filter { (helpOf(c, it)!!["helpType"] as Number).toInt() == 1 }
            "offerhelp" -> authors = authors.filter { (helpOf(c, it)!!["helpType"] as Number).toInt() == 2 }
        }
        page(authors.sortedBy { it }, c.int("page", 1), c.int("size", 20)).map { author ->
            val help = helpOf(c, author)!!
            val likes = helpLikes(c)[author].orEmpty()
            helpUser(c, author).apply {
                this["help"] = help["helpContent"]; this["type"] = help["helpType"]
                this["likeCnt"] = likes.size; this["voted"] = if (c.userId in likes) 1 else 0
                this["commentCnt"] = visibleHelpComments(c, author).size
            }
        }
    },
    "POST helpCenter/delete" to { c ->
        val me = c.me()
        if (me.remove("helpCenter") == null) throw ApiError(ErrorCode.UNKNOWN, msg = "You have no help center post.")
        helpLikes(c).remove(c.userId); helpComments(c).remove(c.userId)
        mapOf("result" to true)
    },
    "POST helpCenter/like" to { c ->
        c.me()
        val likes = helpLikes(c).getOrPut(helpAuthor(c)) { java.util.concurrent.ConcurrentHashMap.newKeySet() }
        if (c.int("type") == 1) likes.add(c.userId!!) else likes.remove(c.userId!!)
        mapOf("result" to true)
    },
    "GET helpCenter/comments" to { c ->
        c.me()
        page(visibleHelpComments(c, helpAuthor(c)), c.int("page", 1), c.int("size", 20)).map { helpCommentOut(c, it) }
    },
    "POST helpCenter/comment" to { c ->
        c.me()
        val author = helpAuthor(c)
        val text = c.fields["content"].orEmpty().trim()
        if (text.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Write a comment first.")
        val comment = mutableMapOf<String, Any?>("commentId" to java.util.UUID.randomUUID().toString().take(12), "userId" to c.userId, "content" to text)
        helpComments(c).getOrPut(author) { java.util.Collections.synchronizedList(mutableListOf()) }.add(comment)
        helpCommentOut(c, comment)
    },
    "POST helpCenter/comment/delete" to { c ->
        c.me()
        val author = c.str("userId")
        val comments = helpComments(c)[author].orEmpty()
        val comment = comments.firstOrNull { it["commentId"] == c.str("commentId") } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This comment no longer exists.")
        // The commenter or the post's author may delete it.
        if (comment["userId"] != c.userId && author != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "This is not your comment.")
        helpComments(c)[author]?.remove(comment)
        mapOf("result" to true)
    },
)
