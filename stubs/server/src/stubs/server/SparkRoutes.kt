package stubs.server

import com.ralrofen.common.net.exception.ErrorCode
import java.time.LocalDate
import java.time.ZoneOffset

/*
 * Spark (swipe cards) and likes. Every like or pass is one entry of the "likes" bag:
 * from, to (user ids), kind ("like" | "pass"), source (where it was made: "spark", "" ...),
 * time (Unix seconds), day (UTC date). A like both ways makes a match (Store.matches, both
 * directions).
 */

/** All likes and passes, oldest first (see the top of this file). */
internal fun likes(c: Call) = c.store.bag("likes") { mutableListOf<Json>() }

/** The last like/pass of [from] on [to], if any. */
internal fun likeOf(c: Call, from: String, to: String): Json? = likes(c).lastOrNull { it["from"] == from && it["to"] == to }

/** [from] likes [to] now. */
internal fun isLiked(c: Call, from: String, to: String): Boolean = likeOf(c, from, to)?.get("kind") == "like"

private fun today(): String = LocalDate.now(ZoneOffset.UTC).toString()

private fun isMember(u: Json) = ((u["member"] as? Number)?.toInt() ?: 0) > 0

/**
 * Today's spark use of the caller and its limits (0 = none): cards swiped (liked or passed in
 * spark) and likes given. Members have no limits; others get app settings "sparkPerDay" and
 * "likesPerDay" (default 0 = none).
 */
internal fun sparkCounts(c: Call): Map<String, Int> {
    val me = c.me()
    val mine = likes(c).filter { it["from"] == c.userId && it["day"] == today() }
    val limit = { key: String -> if (isMember(me)) 0 else (c.store.settings[key] as? Number)?.toInt() ?: 0 }
    return mapOf(
        "curSparkCnt" to mine.count { it["source"] == "spark" },
        "maxSparkCnt" to limit("sparkPerDay"),
        "curLikeCnt" to mine.count { it["kind"] == "like" },
        "maxLikeCnt" to limit("likesPerDay"),
    )
}

/** A card: the list fields plus what the card shows (photo count, liked me, online). */
private fun card(c: Call, u: Json): Json {
    val id = u["userId"].toString()
    return listUser(c, u).apply {
        put("cropInfo", "")
        put("photoCnt", (u["photos"] as? List<*>)?.size ?: 0)
        put("likedMe", if (isLiked(c, id, c.userId!!)) 1 else 0)
        put("isLiked", if (isLiked(c, c.userId!!, id)) 1 else 0)
        put("isOnline", u["isOnline"] == true)
        put("isOnLineRecently", u["isOnLineRecently"] == true)
        u["occupation"]?.let { put("occupation", it) }
        u["verifiedIncome"]?.let { put("verifiedIncome", it) }
        u["disability"]?.let { put("disability", it) }
    }
}

/** The country of a user's location, if known. */
private fun countryOf(u: Json): String? = ((u["location"] as? Map<*, *>)?.get("countryId"))?.toString()?.takeIf { it.isNotEmpty() }

/**
 * The next cards for the caller: active users other than me, not blocked either way, not hidden,
 * not matched with me, that I have not liked or passed yet, matching my filter (matchGender bits, age range; distance
 * other than 0 keeps my country). Users who liked me come first. At most pageSize cards, and no
 * more than today's spark allowance left.
 */
private fun search(c: Call): List<Json> {
    val me = c.me()
    val myId = c.userId!!
    val matchGender = c.fields["matchGender"]?.toLongOrNull() ?: (me["matchGender"] as? Number)?.toLong() ?: 0L
    val ageMin = c.fields["matchAgeMin"]?.toIntOrNull() ?: 0
    val ageMax = c.fields["matchAgeMax"]?.toIntOrNull() ?: 0
    val distance = c.fields["distance"]?.toLongOrNull() ?: 0L
    val myCountry = countryOf(me)
    val acted = likes(c).filter { it["from"] == myId }.map { it["to"].toString() }.toSet()
    val candidates = c.store.users.values.filter { u ->
        val id = u["userId"].toString()
        val gender = (u["gender"] as? Number)?.toInt() ?: 0
        val age = (u["age"] as? Number)?.toInt() ?: 0
        id != myId && u["status"] == "active" && id !in acted && (myId to id) !in c.store.matches &&
            (id to myId) !in c.store.blocks && (myId to id) !in c.store.blocks &&
            ((u["hidden"] as? Number)?.toInt() ?: 0) == 0 &&
            (matchGender == 0L || gender <= 0 || matchGender and (1L shl (gender - 1)) != 0L) &&
            (ageMin <= 0 || age >= ageMin) && (ageMax <= 0 || age <= ageMax) &&
            (distance == 0L || myCountry == null || countryOf(u) == null || countryOf(u) == myCountry)
    }.sortedWith(compareByDescending<Json> { isLiked(c, it["userId"].toString(), myId) }.thenBy { it["userId"].toString() })
    val counts = sparkCounts(c)
    val left = if (counts.getValue("maxSparkCnt") > 0) (counts.getValue("maxSparkCnt") - counts.getValue("curSparkCnt")).coerceAtLeast(0) else Int.MAX_VALUE
    val size = minOf(c.int("pageSize", 20), left)
    return page(candidates, c.int("page", 1), size).map { card(c, it) }
}

/**
 * Records a like or pass of the caller on userId (replacing an earlier one); a like both ways
 * makes a match, unless either blocked the other. Only an unknown user is refused (the card page
 * repeats a refused request).
 */
private fun act(c: Call, kind: String): Json {
    c.me()
    val myId = c.userId!!
    val otherId = c.str("userId")
    if (c.store.users[otherId] == null) throw ApiError(ErrorCode.ERROR_USER_IS_UNAVAILABLE)
    likes(c).removeAll { it["from"] == myId && it["to"] == otherId }
    likes(c).add(mutableMapOf("from" to myId, "to" to otherId, "kind" to kind, "source" to c.fields["from"].orEmpty(),
        "time" to System.currentTimeMillis() / 1000, "day" to today()))
    var matched = 0
    if (kind == "like" && isLiked(c, otherId, myId) && (myId to otherId) !in c.store.blocks && (otherId to myId) !in c.store.blocks) {
        c.store.matches += myId to otherId
        c.store.matches += otherId to myId
        matched = 1
    }
    return mutableMapOf("result" to true, "matched" to matched)
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val SPARK_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET spark/search" to { c -> search(c) },
    "GET spark/newSearch" to { c -> search(c) },
    "POST like/like" to { c -> act(c, "like") },
    "POST like/pass" to { c -> act(c, "pass") },
    // Takes back my like or pass of userId (rewind, "my likes"); a match my like made is undone.
    "POST like/cancel" to { c ->
        c.me()
        val myId = c.userId!!
        val otherId = c.str("userId")
        val wasLike = isLiked(c, myId, otherId)
        val removed = likes(c).removeAll { it["from"] == myId && it["to"] == otherId }
        if (wasLike) {
            c.store.matches.remove(myId to otherId)
            c.store.matches.remove(otherId to myId)
        }
        mapOf("result" to removed, "matched" to 0)
    },
)
