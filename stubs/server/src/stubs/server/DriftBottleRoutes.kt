/*
 * Serves drift bottles to each caller from the store's "bottles" bag. Throwing appends a bottle.
 * Picking claims the first unclaimed bottle whose thrower is not the caller, is not blocked either
 * way and is not inactive. Replies are appended to the bottle's comments. Reading or replying sets
 * the caller's seen mark to the current comment count, so view counts as unseen only the other
 * side's comments after that mark. Deleting only adds the caller to hiddenFor, which myBottle and
 * the "mine" list then skip.
 */
package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/*
 * Drift bottles (part of CENTER_MODULE_ROUTES): the bag "bottles" holds each thrown bottle
 * {id, userId (thrower), descr, anonymous, picture, pickedBy, receiverAnonymous, timestamp,
 * comments, hiddenFor, seen}; "GET bottle/count" (MainRoutes) counts the same bag.
 */

@Suppress("UNCHECKED_CAST")
private fun bottles(c: Call) = c.store.bag("bottles") { mutableListOf<Json>() } as MutableList<Json>

@Suppress("UNCHECKED_CAST")
private fun comments(b: Json) = b.getOrPut("comments") { mutableListOf<Json>() } as MutableList<Json>

@Suppress("UNCHECKED_CAST")
private fun hiddenFor(b: Json) = b.getOrPut("hiddenFor") { mutableSetOf<String>() } as MutableSet<String>

@Suppress("UNCHECKED_CAST")
private fun seen(b: Json) = b.getOrPut("seen") { mutableMapOf<String, Int>() } as MutableMap<String, Int>

private fun now() = (System.currentTimeMillis() / 1000).toString()

/** The signed-in user's bottle [id] (thrown or picked, not deleted by them). */
private fun myBottle(c: Call, id: String): Json = bottles(c).firstOrNull {
    it["id"] == id && (it["userId"] == c.userId || it["pickedBy"] == c.userId) && c.userId !in hiddenFor(it)
} ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This bottle is no longer here.")

/** A bottle as [c]'s user sees it: the other side's name and photo unless that side is anonymous. */
private fun view(c: Call, b: Json): Json {
    val mine = b["userId"] == c.userId
    val otherId = (if (mine) b["pickedBy"] else b["userId"])?.toString()
    val otherAnonymous = (if (mine) b["receiverAnonymous"] else b["anonymous"]) == "1"
    val other = otherId?.let { c.store.users[it] }
    val list = comments(b)
    return mutableMapOf(
        "relevanceId" to b["id"], "descr" to b["descr"], "bottlePicture" to b["picture"], "ownerId" to b["userId"],
        "receiverId" to (b["pickedBy"] ?: ""), "timestamp" to b["timestamp"], "ownerAnonymous" to b["anonymous"],
        "receiverAnonymous" to (b["receiverAnonymous"] ?: "0"),
        "otherName" to if (other == null || otherAnonymous) "Anonymous" else other["username"],
        "bottleIcon" to if (other == null || otherAnonymous) null else mapOf("url" to (other["avatar"] ?: "https://img/$otherId.jpg")),
        "lastMessage" to (list.lastOrNull()?.get("descr") ?: b["descr"]),
        "unSeeCnt" to list.drop(seen(b)[c.userId] ?: 0).count { it["ownerId"] != c.userId }.toString(),
    )
}

internal val DRIFT_BOTTLE_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST bottle/post" to { c ->
        c.me()
        val descr = c.str("descr").trim()
        if (descr.length < 10) throw ApiError(ErrorCode.UNKNOWN, msg = "A bottle needs at least 10 characters.")
        if (descr.length > 1000) throw ApiError(ErrorCode.UNKNOWN, msg = "A bottle holds at most 1000 characters.")
        val picture = c.fields["attachId"]?.takeIf { it.isNotEmpty() }?.let { id ->
            @Suppress("UNCHECKED_CAST") val a = (c.store.bag("attachments") { LinkedHashMap<String, Json>() } as Map<String, Json>)[id]
            if (a == null || a["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Please upload your photo again.")
            mapOf("id" to id, "url" to a["url"], "type" to 1)
        }
        val list = bottles(c)
        synchronized(list) {
            list += mutableMapOf("id" to "b${list.size + 1}-${System.nanoTime() % 100000}", "userId" to c.userId, "descr" to descr,
                "anonymous" to if (c.int("anonymous", 0) == 1) "1" else "0", "picture" to picture, "pickedBy" to null, "timestamp" to now())
        }
        mapOf("result" to true)
    },
    "POST bottle/pick" to { c ->
        c.me()
        val list = bottles(c)
        synchronized(list) {
            val b = list.firstOrNull { val owner = it["userId"].toString()
                it["pickedBy"] == null && owner != c.userId && (owner to c.userId!!) !in c.store.blocks &&
                    (c.userId!! to owner) !in c.store.blocks && c.store.users[owner]?.get("status") != "inactive" }
                ?: throw ApiError(ErrorCode.UNKNOWN, msg = "The beach is empty: no bottle has drifted in yet.")
            b["pickedBy"] = c.userId
            b["receiverAnonymous"] = if (c.int("anonymous", 0) == 1) "1" else "0"
            view(c, b)
        }
    },
    "GET bottle/mine" to { c ->
        c.me()
        val mine = bottles(c).filter { (it["userId"] == c.userId || it["pickedBy"] == c.userId) && c.userId !in hiddenFor(it) }
            .sortedByDescending { (comments(it).lastOrNull()?.get("timestamp") ?: it["timestamp"]).toString().toLong() }
        page(mine, c.int("page", 1), 20).map { view(c, it) }
    },
    "GET bottle/comments" to { c ->
        c.me()
        val b = myBottle(c, c.str("relevanceId"))
        seen(b)[c.userId!!] = comments(b).size
        comments(b)
    },
    "POST bottle/reply" to { c ->
        c.me()
        val b = myBottle(c, c.str("relevanceId"))
        val otherId = (if (b["userId"] == c.userId) b["pickedBy"] else b["userId"])?.toString()
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Nobody has picked this bottle yet.")
        otherUser(c, otherId)
        val descr = c.str("descr").trim()
        if (descr.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please write a reply.")
        val id = "c${System.nanoTime()}"
        synchronized(b) { comments(b) += mutableMapOf("commentId" to id, "descr" to descr, "ownerId" to c.userId, "timestamp" to now()) }
        seen(b)[c.userId!!] = comments(b).size
        mapOf("comment_id" to id)
    },
    "POST bottle/delete" to { c ->
        c.me()
        hiddenFor(myBottle(c, c.str("relevanceId"))) += c.userId!!
        mapOf("result" to true)
    },
)
