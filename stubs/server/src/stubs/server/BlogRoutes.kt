/*
 * Blog posts, their comments and replies, likes, poll votes, follows of authors and blog settings
 * are held in store bags. Posts are built on first use from the seed's "blogs" list, or else from
 * five built-in posts, and their liked-by and vote lists are turned into mutable sets of strings.
 * Handlers find posts through visibleBlogs, which drops any post whose author and the caller block
 * each other, or whose author's status is not active (unless the post is the caller's own), and
 * sorts the rest newest first; blogRow then shapes each post for the caller. Comments carry a
 * parentId and a rootId, so a top-level comment and its replies can be paged and deleted together.
 * Adding a comment, or a like that leaves the caller among the likers, notifies the post's owner.
 */
package stubs.server

import com.google.gson.Gson
import com.ralrofen.common.net.exception.ErrorCode
import java.util.UUID

/*
 * Blog posts (the app center's blogs page).
 * Post: blogId, userId, title, content, youtubeUrl, pics [{attachId, url}], hashtag [{id, descr}],
 * pollOptions [{optionId (number), descr, votes (user ids)}], likedBy (user ids), viewsCnt,
 * commentsCnt, pcUpdate, created (s), contest {contestId, voteUp}.
 * They start from the seed file's "blogs" entries, else from a few built-in ones.
 * Blog follows: (follower, author) pairs; blog settings: userId -> {name, description}.
 */

private const val BLOG_PAGE = 30

private fun now() = System.currentTimeMillis() / 1000

private fun blogs(c: Call): MutableList<Json> = blogBag(c.store)

/** The posts in [store], made from the seed on first use (the tests read them too). */
@Suppress("UNCHECKED_CAST")
fun blogBag(store: Store): MutableList<Json> = store.bag("blogs") {
    ((store.seedData["blogs"] as? List<Map<String, Any?>>)?.map { it.toMutableMap() } ?: builtInBlogs(store))
        .onEach { b ->
            b["likedBy"] = (b["likedBy"] as? Collection<*>).orEmpty().map { it.toString() }.toMutableSet()
            b["pollOptions"] = (b["pollOptions"] as? List<Map<String, Any?>>).orEmpty().map { o ->
                o.toMutableMap().apply { this["votes"] = (o["votes"] as? Collection<*>).orEmpty().map { it.toString() }.toMutableSet() }
            }
        }
        .toMutableList()
}

private fun follows(c: Call) = c.store.bag("blogFollows") { mutableSetOf<Pair<String, String>>() }

private fun blogSettings(c: Call) = c.store.bag("blogSettings") { mutableMapOf<String, Json>() }

private fun builtInBlogs(store: Store): List<Json> {
    val t = now()
    var nextOption = 1
    val tags = (store.settings["blogTags"] as? List<*>).orEmpty()
    fun blog(id: String, user: String, title: String, text: String, ago: Long, photos: Int = 0,
             likedBy: Set<String> = emptySet(), views: Int = 0, poll: List<String> = emptyList(), tag: String = ""): Json =
        mutableMapOf(
            "blogId" to id, "userId" to user, "title" to title, "content" to text, "youtubeUrl" to "",
            "pics" to (1..photos).map { mapOf("attachId" to "$id-$it", "url" to picture(store, "$id-$it.png")) },
            "hashtag" to tags.filter { (it as Map<*, *>)["descr"] == tag }, "likedBy" to likedBy.toMutableSet(), "viewsCnt" to views, "commentsCnt" to 0,
            "pcUpdate" to 0, "created" to t - ago, "contest" to mapOf("contestId" to "", "voteUp" to 0),
            "pollOptions" to poll.map { mutableMapOf<String, Any?>("optionId" to nextOption++, "descr" to it, "votes" to mutableSetOf<String>()) },
        )
    return listOf(
        blog("b1", "1002", "My first marathon", "Finished my first marathon today. Legs are jelly, heart is full.", 3_600,
            photos = 2, likedBy = setOf("1004", "1006", "1007"), views = 120, tag = "#fitness"),
        blog("b2", "1007", "Books for a rainy weekend", "Three novels I could not put down this month. What are you reading?", 7_200,
            likedBy = setOf("1002"), views = 45),
        blog("b3", "1004", "Best way to spend a Sunday?", "Settle this for us.", 10_800,
            views = 60, poll = listOf("Hiking", "Brunch", "Staying in")),
        blog("b4", "1008", "Cooking for two", "Tried a new pasta recipe, here is how it went.", 86_400,
            photos = 1, likedBy = setOf("1002", "1004", "1006", "1007", "1009"), views = 300, tag = "#food"),
        blog("b5", "1006", "Travel plans", "Thinking about Lisbon in the spring. Tips welcome!", 172_800, views = 20, tag = "#travel"),
    )
}

private fun blockedEither(c: Call, other: Any?): Boolean {
    val me = c.userId ?: return false
    val id = other.toString()
    return (me to id) in c.store.blocks || (id to me) in c.store.blocks
}

@Suppress("UNCHECKED_CAST")
private fun likedBy(b: Json): MutableSet<String> = b.getOrPut("likedBy") { mutableSetOf<String>() } as MutableSet<String>

@Suppress("UNCHECKED_CAST")
private fun pollOptions(b: Json): List<Json> = (b["pollOptions"] as? List<Json>).orEmpty()

@Suppress("UNCHECKED_CAST")
private fun votes(o: Json): MutableSet<String> = o.getOrPut("votes") { mutableSetOf<String>() } as MutableSet<String>

/** A post as the caller sees it. */
@Suppress("UNCHECKED_CAST")
private fun blogRow(c: Call, b: Json): Json {
    val me = c.userId
    val u = c.store.users[b["userId"].toString()].orEmpty()
    val liked = likedBy(b)
    val contest = (b["contest"] as? Map<String, Any?>).orEmpty()
    return mutableMapOf(
        "blogId" to b["blogId"], "userId" to b["userId"], "username" to (u["username"] ?: ""),
        "avatar" to (u["avatar"] ?: ""), "avatarThumb" to (u["avatar"] ?: ""), "age" to (u["age"] ?: 0),
        "gender" to (u["gender"] ?: 0), "location" to (u["location"] ?: emptyMap<String, Any?>()),
        "hidden" to (u["hidden"] ?: 0), "hiddenGender" to (u["hiddenGender"] ?: 0),
        "title" to (b["title"] ?: ""), "content" to (b["content"] ?: ""), "titlePending" to "", "contentPending" to "",
        "youtubeUrl" to (b["youtubeUrl"] ?: ""), "picsInfo" to (b["pics"] ?: emptyList<Any>()),
        "hashtag" to (b["hashtag"] ?: emptyList<Any>()),
        "pollList" to pollOptions(b).map { o ->
            mapOf("optionId" to o["optionId"], "blogId" to b["blogId"], "descr" to o["descr"],
                "cnt" to votes(o).size, "polled" to if (me in votes(o)) 1 else 0)
        },
        "isVoted" to if (me in liked) 1 else 0, "voteCnt" to liked.size,
        "voters" to liked.mapNotNull { id -> c.store.users[id] }.map {
            mapOf("blogId" to b["blogId"], "userId" to it["userId"], "username" to it["username"], "avatar" to (it["avatar"] ?: ""),
                "hidden" to (it["hidden"] ?: 0), "hiddenGender" to (it["hiddenGender"] ?: 0))
        },
        "commentsCnt" to (b["commentsCnt"] ?: 0), "comments" to emptyList<Any>(), "viewsCnt" to (b["viewsCnt"] ?: 0),
        "isFollowed" to if (me != null && (me to b["userId"].toString()) in follows(c)) 1 else 0,
        "pcUpdate" to (b["pcUpdate"] ?: 0), "created" to b["created"],
        "contest" to mapOf("contestId" to (contest["contestId"] ?: ""), "voteUp" to (contest["voteUp"] ?: 0), "roundNum" to (contest["roundNum"] ?: 0)),
    )
}

/** Posts the caller may see (no blocks either way, no inactive or suspended authors), newest first. */
private fun visibleBlogs(c: Call): List<Json> = blogs(c).filter { b ->
    !blockedEither(c, b["userId"]) &&
            (b["userId"] == c.userId || (c.store.users[b["userId"].toString()]?.get("status") ?: "active") == "active")
}.sortedByDescending { (it["created"] as? Number)?.toLong() ?: 0L }

private fun findBlog(c: Call, id: String): Json =
    visibleBlogs(c).firstOrNull { it["blogId"] == id } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This post is gone")

private fun saveBlogSetting(c: Call, create: Boolean): Json {
    val me = c.me()
    val id = me["userId"].toString()
    val name = c.str("name").trim()
    val description = c.str("description").trim()
    if (name.isEmpty() || description.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please fill in the name and the description")
    blogSettings(c)[id] = mutableMapOf("name" to name, "description" to description)
    me["existBlog"] = 1
    return mutableMapOf("result" to true)
}

/*
 * Comments: {commentId, blogId, userId, content, parentId ("" = on the post), rootId (the top-level
 * comment a reply sits under), created}. Replies come in pages of REPLY_PAGE.
 */
private const val REPLY_PAGE = 3

private fun comments(c: Call) = c.store.bag("blogComments") { mutableListOf<Json>() }

private fun author(c: Call, row: Json): Json {
    val u = c.store.users[row["userId"].toString()].orEmpty()
    return mutableMapOf(
        "commentId" to row["commentId"], "blogId" to row["blogId"], "userId" to row["userId"],
        "username" to (u["username"] ?: ""), "avatar" to (u["avatar"] ?: ""), "avatarThumb" to (u["avatar"] ?: ""),
        "hidden" to (u["hidden"] ?: 0), "hiddenGender" to (u["hiddenGender"] ?: 0), "membership" to (u["member"] ?: 0),
        "content" to row["content"], "contentPending" to "", "created" to row["created"],
    )
}

/** Replies under [rootId] the caller may see, oldest first. */
private fun repliesOf(c: Call, rootId: Any?): List<Json> =
    comments(c).filter { it["rootId"] == rootId && it["parentId"] != "" && !blockedEither(c, it["userId"]) }

private fun replyRow(c: Call, row: Json): Json = author(c, row).apply {
    this["parentId"] = row["parentId"]
    this["parentUsername"] = comments(c).firstOrNull { it["commentId"] == row["parentId"] }
        ?.let { c.store.users[it["userId"].toString()]?.get("username") } ?: ""
}

/** Page [pageNum] of the post's comments the caller may see, newest first, each with its first page of replies. */
private fun commentPage(c: Call, b: Json, pageNum: Int, size: Int): List<Json> {
    val top = comments(c).filter { it["blogId"] == b["blogId"] && it["parentId"] == "" && !blockedEither(c, it["userId"]) }
        .sortedByDescending { (it["created"] as Number).toLong() }
    return page(top, pageNum, size).map { row ->
        val replies = repliesOf(c, row["commentId"])
        author(c, row).apply {
            this["replyCnt"] = replies.size
            this["replies"] = replies.take(REPLY_PAGE).map { replyRow(c, it) }
        }
    }
}

@Suppress("UNCHECKED_CAST")
private fun saveContestEntry(c: Call, edit: Boolean): Json {
    val me = c.me()["userId"].toString()
    val f = c.fields
    val title = f["blog[title]"].orEmpty().trim()
    val content = f["blog[content]"].orEmpty().trim()
    if (title.isEmpty() || content.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please write a title and your story")
    val contestId = f["blog[contestId]"].orEmpty()
    val contests = (c.store.seedData["contests"] as? List<Map<String, Any?>>).orEmpty()
    val contest = contests.firstOrNull { it["id"].toString() == contestId }
    if (!edit && (contest == null || (contest["endTime"].toString().toLongOrNull() ?: 0) < now()))
        throw ApiError(ErrorCode.UNKNOWN, msg = "This round has ended")
    val b: Json = if (edit) {
        findBlog(c, f["blog[blogId]"].orEmpty()).also { if (it["userId"] != me) throw ApiError(ErrorCode.UNKNOWN, msg = "Not your post") }
    } else {
        mutableMapOf<String, Any?>(
            "blogId" to UUID.randomUUID().toString().replace("-", "").take(16), "userId" to me, "likedBy" to mutableSetOf<String>(),
            "viewsCnt" to 0, "commentsCnt" to 0, "pcUpdate" to 0, "created" to now(), "youtubeUrl" to "", "pollOptions" to emptyList<Any>(),
            "contest" to mapOf("contestId" to contestId, "voteUp" to 0, "roundNum" to contests.indexOf(contest) + 1),
        ).also { blogs(c).add(it) }
    }
    val uploads = c.store.bag("attachments") { LinkedHashMap<String, Json>() }
    val tags = (c.store.settings["blogTags"] as? List<Map<String, Any?>>).orEmpty()
    b["title"] = title
    b["content"] = content
    f["blog[attachId]"]?.takeIf { it.isNotEmpty() }?.let { b["pics"] = listOf(mapOf("attachId" to it, "url" to (uploads[it]?.get("url") ?: ""))) }
    if (b["pics"] == null) b["pics"] = emptyList<Any>()
    b["hashtag"] = listOfNotNull(f["blog[hashtagId]"]?.let { id -> tags.firstOrNull { it["id"].toString() == id } })
        .map { mapOf("id" to it["id"].toString(), "descr" to it["descr"]) }
    return blogRow(c, b)
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val BLOG_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    // Filters (BlogFilterManager): sort=popular, find[following]=1, find[type]=poll, find[userId],
    // find[hashtagId]; page from 1, offset = page size.
    "GET blog/detail" to { c ->
        c.me()
        val b = findBlog(c, c.str("blogId"))
        // The detail carries the first page of comments; the app asks for page 2 on. It carries
        // the views before this one, which the app adds itself; the post keeps this one too.
        blogRow(c, b).apply { this["comments"] = commentPage(c, b, 1, 20) }
            .also { b["viewsCnt"] = ((b["viewsCnt"] as? Number)?.toInt() ?: 0) + 1 }
    },
    "GET blog/comments" to { c ->
        c.me()
        commentPage(c, findBlog(c, c.str("blogId")), c.int("page", 1), c.int("pageSize", 20))
    },
    "GET blog/replies" to { c ->
        c.me()
        page(repliesOf(c, c.str("commentId")), c.int("page", 1), REPLY_PAGE).map { replyRow(c, it) }
    },
    "POST blog/comment/add" to { c ->
        val me = c.me()["userId"].toString()
        val b = findBlog(c, c.str("blogId"))
        val content = c.fields["content"].orEmpty().trim()
        if (content.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please write a comment first")
        if (content.length > 4000) throw ApiError(ErrorCode.UNKNOWN, msg = "This comment is too long")
        val parentId = c.fields["parentId"].orEmpty()
        val parent = if (parentId.isEmpty()) null else comments(c).firstOrNull { it["commentId"] == parentId && it["blogId"] == b["blogId"] }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This comment is gone")
        if (parent != null && blockedEither(c, parent["userId"])) throw ApiError(ErrorCode.ERROR_USER_IS_UNAVAILABLE)
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        comments(c) += mutableMapOf(
            "commentId" to id, "blogId" to b["blogId"], "userId" to me, "content" to content, "parentId" to parentId,
            "rootId" to (parent?.let { p -> if (p["parentId"] == "") p["commentId"] else p["rootId"] } ?: id), "created" to now(),
        )
        b["commentsCnt"] = ((b["commentsCnt"] as? Number)?.toInt() ?: 0) + 1
        notifyPostOwner(c, b["userId"], 19, mapOf("blogId" to b["blogId"], "blogTitle" to b["title"]))
        mapOf("commentId" to id)
    },
    // The comment's author or the post's author may delete it; a comment takes its replies along.
    "POST blog/comment/delete" to { c ->
        val me = c.me()["userId"].toString()
        val row = comments(c).firstOrNull { it["commentId"] == c.str("commentId") } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This comment is gone")
        val b = blogs(c).firstOrNull { it["blogId"] == row["blogId"] }
        if (row["userId"] != me && b?.get("userId") != me) throw ApiError(ErrorCode.UNKNOWN, msg = "Not your comment")
        val gone = if (row["parentId"] == "") comments(c).filter { it["rootId"] == row["commentId"] } else listOf(row)
        comments(c).removeAll(gone.toSet())
        b?.set("commentsCnt", (((b["commentsCnt"] as? Number)?.toInt() ?: 0) - gone.size).coerceAtLeast(0))
        mapOf("result" to true)
    },
    "GET blog/list" to { c ->
        val me = c.me()["userId"].toString()
        var list = visibleBlogs(c)
        c.fields["find[userId]"]?.takeIf { it.isNotEmpty() && it != "0" }?.let { id -> list = list.filter { it["userId"].toString() == id } }
        c.fields["find[hashtagId]"]?.takeIf { it.isNotEmpty() }?.let { tag ->
            @Suppress("UNCHECKED_CAST")
            list = list.filter { b -> (b["hashtag"] as? List<Map<String, Any?>>).orEmpty().any { it["id"].toString() == tag } }
        }
        if (c.fields["find[following]"] == "1") list = list.filter { (me to it["userId"].toString()) in follows(c) }
        if (c.fields["find[type]"] == "poll") list = list.filter { pollOptions(it).isNotEmpty() }
        // Help fund: the entries of contest "contestId" (by likes with order=liked), or with
        // showContestType=1 those of earlier rounds.
        c.fields["contestId"]?.let { id ->
            @Suppress("UNCHECKED_CAST")
            fun contestOf(b: Json) = ((b["contest"] as? Map<String, Any?>)?.get("contestId") ?: "").toString()
            list = if (c.fields["showContestType"] == "1") list.filter { contestOf(it).isNotEmpty() && contestOf(it) != id }
            else list.filter { id.isNotEmpty() && contestOf(it) == id }
            if (c.fields["order"] == "liked") list = list.sortedByDescending { likedBy(it).size }
        }
        if (c.fields["sort"] == "popular") list = list.sortedByDescending { likedBy(it).size + ((it["viewsCnt"] as? Number)?.toInt() ?: 0) / 100 }
        mapOf("results" to page(list, c.int("page", 1), c.int("offset", BLOG_PAGE)).map { blogRow(c, it) })
    },
    "POST blog/like" to { c ->
        val me = c.me()["userId"].toString()
        val b = findBlog(c, c.str("blogId"))
        val liked = likedBy(b)
        if (!liked.remove(me)) liked += me
        if (me in liked) notifyPostOwner(c, b["userId"], 18, mapOf("blogId" to b["blogId"], "blogTitle" to b["title"]))
        mapOf("isVoted" to if (me in liked) 1 else 0, "voteCnt" to liked.size)
    },
    "POST blog/delete" to { c ->
        val me = c.me()["userId"].toString()
        val b = findBlog(c, c.str("blogId"))
        if (b["userId"] != me) throw ApiError(ErrorCode.UNKNOWN, msg = "Not your post")
        blogs(c).remove(b)
        mapOf("result" to true)
    },
    "POST blog/poll" to { c ->
        val me = c.me()["userId"].toString()
        val optionId = c.str("optionId")
        val b = visibleBlogs(c).firstOrNull { b -> pollOptions(b).any { it["optionId"].toString().substringBefore('.') == optionId } }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This poll is gone")
        // One vote a poll: a second one is refused.
        if (pollOptions(b).any { me in votes(it) }) {
            mapOf("result" to false)
        } else {
            votes(pollOptions(b).first { it["optionId"].toString().substringBefore('.') == optionId }) += me
            mapOf("result" to true)
        }
    },
    "POST blog/follow" to { c ->
        val me = c.me()["userId"].toString()
        val author = c.str("userId")
        otherUser(c, author)
        if (author == me) throw ApiError(ErrorCode.UNKNOWN, msg = "You can't follow yourself")
        follows(c) += me to author
        mapOf("result" to true)
    },
    "POST blog/unfollow" to { c ->
        val me = c.me()["userId"].toString()
        follows(c) -= me to c.str("userId")
        mapOf("result" to true)
    },
    "GET blog/setting" to { c ->
        val me = c.me()["userId"].toString()
        val s = blogSettings(c)[me].orEmpty()
        mapOf("name" to (s["name"] ?: ""), "namePending" to "", "description" to (s["description"] ?: ""), "descriptionPending" to "")
    },
    // The blog's name and description: create once (the user then has a blog), update after.
    "POST blog/setting/create" to { c -> saveBlogSetting(c, create = true) },
    "POST blog/setting/update" to { c -> saveBlogSetting(c, create = false) },
    // Help-fund entries (HelpFundAddActivity): fields "blog[title]", "blog[content]", "blog[attachId]",
    // "blog[hashtagId]", "blog[contestId]" and, to edit, "blog[blogId]".
    "POST blog/contest/post" to { c -> saveContestEntry(c, edit = false) },
    "POST blog/contest/update" to { c -> saveContestEntry(c, edit = true) },
    // Entries of running contests (posts with a contestId), shown on top of the list.
    "GET blog/contest" to { c ->
        c.me()
        @Suppress("UNCHECKED_CAST")
        visibleBlogs(c).filter { ((it["contest"] as? Map<String, Any?>)?.get("contestId") ?: "").toString().isNotEmpty() }
            .map { blogRow(c, it) }
    },
    "POST blog/post" to { c ->
        val me = c.me()["userId"].toString()
        val attachIds = c.fields["attachIds"].orEmpty().split(',').filter { it.isNotBlank() }
        val uploads = c.store.bag("attachments") { LinkedHashMap<String, Json>() }
        val title = c.fields["title"].orEmpty()
        val content = c.fields["content"].orEmpty()
        val poll = c.fields["pollOptions"].orEmpty().takeIf { it.isNotBlank() }
            ?.let { raw -> runCatching { Gson().fromJson(raw, Array<String>::class.java).toList() }.getOrElse { raw.split(';', '@') } }
            .orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
        if (title.isBlank() && content.isBlank()) throw ApiError(ErrorCode.UNKNOWN, msg = "Nothing to post")
        if (poll.isNotEmpty() && poll.size < 2) throw ApiError(ErrorCode.UNKNOWN, msg = "A poll needs two choices")
        val blogId = c.fields["blogId"].orEmpty()
        val b: Json = if (blogId.isNotEmpty()) {
            findBlog(c, blogId).also { if (it["userId"] != me) throw ApiError(ErrorCode.UNKNOWN, msg = "Not your post") }
        } else {
            mutableMapOf<String, Any?>(
                "blogId" to UUID.randomUUID().toString().replace("-", "").take(16), "userId" to me, "likedBy" to mutableSetOf<String>(),
                "viewsCnt" to 0, "commentsCnt" to 0, "pcUpdate" to 0, "created" to now(),
                "contest" to mapOf("contestId" to "", "voteUp" to 0),
            ).also { blogs(c).add(it) }
        }
        val nextOption = (blogs(c).flatMap { pollOptions(it) }.maxOfOrNull { (it["optionId"] as? Number)?.toInt() ?: 0 } ?: 0) + 1
        b["title"] = title
        b["content"] = content
        b["youtubeUrl"] = c.fields["youtubeUrl"].orEmpty()
        b["pics"] = attachIds.map { mapOf("attachId" to it, "url" to (uploads[it]?.get("url") ?: "")) }
        @Suppress("UNCHECKED_CAST")
        val tags = (c.store.settings["blogTags"] as? List<Map<String, Any?>>).orEmpty()
        b["hashtag"] = c.fields["hashtagIds"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .map { id -> mapOf("id" to id, "descr" to (tags.firstOrNull { it["id"].toString() == id }?.get("descr") ?: "")) }
        if (blogId.isEmpty()) {
            b["pollOptions"] = poll.mapIndexed { i, d -> mutableMapOf<String, Any?>("optionId" to nextOption + i, "descr" to d, "votes" to mutableSetOf<String>()) }
        }
        blogRow(c, b)
    },
)
