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
            putIfAbsent("contestId", "")
            putIfAbsent("hashtag", mapOf("id" to 0, "descr" to ""))
        }
    }.toMutableList()
}

/** Tiles of the app (AppCenterManager's list), oldest first. */
private val DEFAULT_APP_CENTER_IDS = listOf(
    3, 5, 6, 8, 9, 11, 12, 13, 15, 16, 17, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 36, 43, 44, 47
)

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
)
