package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/*
 * Show off your pics (part of CENTER_MODULE_ROUTES): the bag "showOffPosts" of posts {attachId,
 * userId, brand, about (the post's price / story text), created}, newest first. A post's photo is
 * one of its poster's luxury photos (photo/upload with photoType 5). The seed's "showOffPosts" (a
 * list of {userId, brand, about, url}), else three stand-in posts of seed users, are put in their
 * posters' luxury albums on first use. Up-votes ("photo/like", bag "photoLikes") and comments
 * ("photo/comment", bag "photoComments") are the photo's own; down-votes are not counted.
 */

@Suppress("UNCHECKED_CAST")
private fun luxuryAlbum(user: Json): MutableList<Json> = user.getOrPut("luxuryAlbum") { mutableListOf<Json>() } as MutableList<Json>

@Suppress("UNCHECKED_CAST")
private fun showOffPosts(c: Call): MutableList<Json> = c.store.bag("showOffPosts") {
    val seed = (c.store.seedData["showOffPosts"] as? List<Map<String, Any?>>) ?: listOf(
        Triple("1007", "Cartier", "A Love bracelet from my sister, worn every day since."),
        Triple("1008", "Rolex", "My first Submariner: five years of saving for it."),
        Triple("1011", "Hermès", "A Birkin found at a little shop in Paris."),
    ).mapIndexed { i, (userId, brand, about) ->
        mapOf("userId" to userId, "brand" to brand, "about" to about, "url" to picture(c.store, "showoff${i + 1}.png"))
    }
    seed.mapIndexedNotNull { i, p ->
        val owner = c.store.users[p["userId"].toString()] ?: return@mapIndexedNotNull null
        val id = "so${i + 1}"
        luxuryAlbum(owner) += mutableMapOf("id" to id, "attachId" to id, "url" to p["url"], "userId" to owner["userId"].toString(),
            "type" to 1003, "about" to p["about"], "status" to 1, "avatar" to false)
        mutableMapOf<String, Any?>("attachId" to id, "userId" to owner["userId"].toString(), "brand" to p["brand"], "about" to p["about"],
            "created" to System.currentTimeMillis() / 1000 - 3600L * (i + 1))
    }.toMutableList()
}

/** A post as [c]'s caller sees it; null when its poster or photo is gone. */
@Suppress("UNCHECKED_CAST")
private fun postView(c: Call, post: Json): Json? {
    val owner = c.store.users[post["userId"].toString()]?.takeIf { it["status"] == "active" } ?: return null
    val attachId = post["attachId"].toString()
    val photo = luxuryAlbum(owner).firstOrNull { it["attachId"]?.toString() == attachId } ?: return null
    val likers = c.store.bag("photoLikes") { HashMap<String, MutableSet<String>>() }[attachId].orEmpty()
    val comments = c.store.bag("photoComments") { mutableListOf<Json>() }.toList()
        .filter { it["attachId"] == attachId && (it["userId"].toString() to c.userId!!) !in c.store.blocks }
        .sortedByDescending { (it["created"] as Number).toLong() }
    return mutableMapOf("attachId" to attachId, "url" to photo["url"], "brand" to post["brand"], "about" to post["about"],
        "liked" to if (c.userId in likers) 1 else 0, "likeCnt" to likers.size, "downLiked" to 0, "downVoteCnt" to 0,
        "commentCnt" to comments.size, "created" to post["created"],
        "comments" to comments.take(2).map {
            mapOf("commentId" to it["commentId"], "attachId" to attachId, "userId" to it["userId"],
                "username" to c.store.users[it["userId"].toString()]?.get("username"), "commentContent" to it["commentContent"])
        },
        "userData" to listUser(c, owner).apply { put("hiddenGender", owner["hiddenGender"]) })
}

internal val SHOW_OFF_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET photo/showOff/list" to { c ->
        c.me()
        val me = c.userId!!
        val posts = showOffPosts(c).let { synchronized(it) { it.toList() } }
            .filter {
                val poster = it["userId"].toString()
                if (c.fields["self"] == "1") poster == me else (me to poster) !in c.store.blocks && (poster to me) !in c.store.blocks
            }
            .mapNotNull { postView(c, it) }
        val sorted = if (c.fields["sort"] == "popular") posts.sortedByDescending { it["likeCnt"] as Int } else posts
        page(sorted, c.int("page", 1), c.int("offset", 20))
    },
    "POST photo/showOff/post" to { c ->
        val me = c.me()
        if (c.str("photoType") != "5") throw ApiError(ErrorCode.UNKNOWN, msg = "Only luxury photos can be shown off.")
        val attachId = c.str("attachId")
        luxuryAlbum(me).firstOrNull { it["attachId"]?.toString() == attachId }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Please upload your photo again.")
        val brand = c.str("brand").trim()
        if (brand.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please name the brand.")
        if (brand.length > 100) throw ApiError(ErrorCode.UNKNOWN, msg = "A brand has at most 100 characters.")
        val about = c.fields["price"].orEmpty().trim()
        if (about.length > 300) throw ApiError(ErrorCode.UNKNOWN, msg = "The description has at most 300 characters.")
        val posts = showOffPosts(c)
        synchronized(posts) {
            if (posts.any { it["attachId"] == attachId }) throw ApiError(ErrorCode.UNKNOWN, msg = "This photo is already shown off.")
            posts.add(0, mutableMapOf("attachId" to attachId, "userId" to c.userId, "brand" to brand, "about" to about,
                "created" to System.currentTimeMillis() / 1000))
        }
        mapOf("result" to true)
    },
)
