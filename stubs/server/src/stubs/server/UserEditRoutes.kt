package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/** The fun questions everyone can answer (questionId -> question with its answers). */
@Suppress("UNCHECKED_CAST")
private fun funQuestions(c: Call) = c.store.bag("funQuestions") {
    listOf("Coffee or tea?" to listOf("Coffee", "Tea"), "Beach or mountains?" to listOf("Beach", "Mountains"),
        "Early bird or night owl?" to listOf("Early bird", "Night owl")).mapIndexed { i, (q, a) ->
        mutableMapOf<String, Any?>("questionId" to "${i + 1}", "question" to q, "type" to 0,
            "answers" to a.mapIndexed { j, t -> mapOf("answerId" to "${i + 1}-${j + 1}", "answer" to t) })
    }
}

/** My answers to fun questions: questionId -> answerId; skipped questions map to "". */
@Suppress("UNCHECKED_CAST")
private fun myAnswers(c: Call) = c.me().getOrPut("funAnswers") { mutableMapOf<String, String>() } as MutableMap<String, String>

/** The fun questions [user] answered, with [user]'s answer (profAnswerId) and mine where I answered it too (userAnswerId). */
@Suppress("UNCHECKED_CAST")
internal fun answeredQuestions(c: Call, user: Json): List<Map<String, Any?>> {
    val theirs = user["funAnswers"] as? Map<String, String> ?: emptyMap()
    val mine = myAnswers(c)
    return funQuestions(c).filter { !theirs[it["questionId"].toString()].isNullOrEmpty() }.map {
        it + mapOf("profAnswerId" to theirs[it["questionId"].toString()], "userAnswerId" to mine[it["questionId"].toString()]?.takeIf { a -> a.isNotEmpty() })
    }
}

private fun question(c: Call, id: String) = funQuestions(c).firstOrNull { it["questionId"] == id } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such question.")

private fun answer(c: Call, update: Boolean): Any {
    val q = question(c, c.str("questionId"))
    val answerId = c.str("answerId")
    if ((q["answers"] as List<*>).none { (it as Map<*, *>)["answerId"] == answerId }) throw ApiError(ErrorCode.UNKNOWN, msg = "No such answer.")
    val mine = myAnswers(c)
    if (update && mine[q["questionId"].toString()].isNullOrEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Not answered yet.")
    mine[q["questionId"].toString()] = answerId
    return mapOf("result" to true)
}

/** Specific questions: questionId -> {questionId, question, userId}; comments on them. */
private fun specificQuestions(c: Call) = c.store.bag("specificQuestions") { LinkedHashMap<String, Json>() }
private fun specificAnswers(c: Call) = c.store.bag("specificAnswers") { mutableListOf<Json>() }

/** Songs the stand-in's music search knows. */
private val SONGS = listOf("Dancing Queen" to "ABBA", "Bohemian Rhapsody" to "Queen", "Here Comes the Sun" to "The Beatles").mapIndexed { i, (n, a) ->
    mapOf("id" to "song${i + 1}", "name" to n, "artists" to a, "url" to "https://music/song${i + 1}.mp3", "externalUrl" to "https://music/song${i + 1}",
        "image" to mapOf("url" to "https://music/song${i + 1}.jpg", "width" to 300, "height" to 300))
}

/** The first-date idea categories (id -> name), the same as the app's built-in list. */
internal val FIRST_DATE_CATEGORIES = mapOf(11L to "Coffee date", 12L to "Dinner out", 13L to "Cooking together", 21L to "Hiking",
    22L to "Picnic in the park", 23L to "Beach day", 31L to "Museum visit", 32L to "Live music", 33L to "Movie night")

/** Uploaded files by id (filled by "POST upload/file"), as the attachments of a first-date idea or a story. */
private fun uploaded(c: Call, ids: String?): List<Json> = ids.orEmpty().split(',').filter { it.isNotBlank() }.map { id ->
    val a = c.store.bag("attachments") { LinkedHashMap<String, Json>() }[id.trim()]?.takeIf { it["userId"] == c.userId } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such attachment.")
    mutableMapOf("id" to id.trim(), "url" to a["url"], "type" to 1)
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val USER_EDIT_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST user/updateMoreInfo" to { c ->
        val me = c.me()
        val category = c.str("categoryName")
        val data = c.fields.mapNotNull { (k, v) -> Regex("""moreInfoData\[(\w+)]""").matchEntire(k)?.let { it.groupValues[1] to v } }.toMap()
        val story = (mapOf<String, Any?>("content" to "") + data + ("attachments" to uploaded(c, data["attachIds"]))).toMutableMap()
        me[category] = story
        story
    },
    "POST user/firstDate/update" to { c ->
        val me = c.me()
        val f = { k: String -> c.fields["firstDate[$k]"].orEmpty().trim() }
        val content = f("content")
        if (content.length !in 100..2000) throw ApiError(ErrorCode.UNKNOWN, msg = "The idea takes 100 to 2000 characters.")
        val categoryId = f("categoryId").toLongOrNull()
        val category = FIRST_DATE_CATEGORIES[categoryId] ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown category.")
        if (f("countryId").isEmpty() || f("countryId") == "0") throw ApiError(ErrorCode.UNKNOWN, msg = "Choose a location.")
        val photos = uploaded(c, f("attachIds"))
        val videos = uploaded(c, f("videoIds"))
        if (photos.isNotEmpty() && videos.isNotEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Photos or a video, not both.")
        // The place names are the profile's when the ids are those of the profile's location.
        @Suppress("UNCHECKED_CAST") val home = me["location"] as? Map<String, Any?> ?: emptyMap()
        val name = { level: String -> if (home["${level}Id"]?.toString() == f("${level}Id")) home[level]?.toString().orEmpty() else "" }
        @Suppress("UNCHECKED_CAST") val old = (me["perfectDate"] as? List<Json>)?.firstOrNull()
        val id = old?.get("id")?.toString() ?: "${System.nanoTime()}"
        // New text waits for review as contentPending / placePending; the approved text stays.
        me["perfectDate"] = listOf(mutableMapOf("id" to id, "content" to (old?.get("content") ?: ""), "contentPending" to content,
            "place" to (old?.get("place") ?: ""), "placePending" to f("place"), "categoryId" to categoryId, "category" to category,
            "cityId" to f("cityId"), "cityName" to name("city"), "stateId" to f("stateId"), "stateName" to name("state"),
            "countryId" to f("countryId"), "countryName" to name("country"), "attachments" to photos, "videoAttachments" to videos))
        mapOf("id" to id)
    },
    "POST user/helpCenter" to { c ->
        val me = c.me()
        val type = c.int("type")
        if (type !in 1..2) throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown help type.")
        me["helpCenter"] = mapOf("helpContent" to c.str("help").trim(), "helpType" to type)
        mapOf("result" to true)
    },
    "POST user/instagram/disconnect" to { c ->
        val me = c.me()
        me.remove("insPhotos"); me["instagramConnected"] = 0
        mapOf("result" to true)
    },
    "POST specificQuestion/save" to { c ->
        val me = c.me()
        val text = c.str("question").trim()
        if (text.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "The question is empty.")
        val all = specificQuestions(c)
        val id = c.fields["questionId"]?.takeIf { it.isNotEmpty() }?.also {
            if (all[it]?.get("userId") != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "No such question.")
        } ?: "${System.nanoTime()}"
        all[id] = mutableMapOf<String, Any?>("questionId" to id, "question" to text, "userId" to c.userId)
        me["myQuestion"] = mapOf("question" to text, "questionCount" to all.values.count { it["userId"] == c.userId })
        mapOf("id" to id)
    },
    "POST specificQuestion/delete" to { c ->
        val me = c.me()
        val all = specificQuestions(c)
        if (all[c.str("questionId")]?.get("userId") != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "No such question.")
        all.remove(c.str("questionId")); specificAnswers(c).removeAll { it["questionId"] == c.str("questionId") }
        val left = all.values.filter { it["userId"] == c.userId }
        me["myQuestion"] = mapOf("question" to (left.lastOrNull()?.get("question") ?: ""), "questionCount" to left.size)
        mapOf("result" to true)
    },
    "GET specificQuestion/list" to { c ->
        c.me(); otherUser(c, c.str("userId"))
        specificQuestions(c).values.filter { it["userId"] == c.str("userId") }.map { mapOf("questionId" to it["questionId"], "question" to it["question"]) }
    },
    "GET specificQuestion/answers" to { c ->
        c.me()
        // Each question's top-level comments, each with its replies ("comments"), as I see them.
        fun out(a: Json): MutableMap<String, Any?> = (a + mapOf("authorId" to a["userId"], "isBlocked" to ((c.userId!! to a["userId"].toString()) in c.store.blocks),
            "hidden" to (c.store.users[a["userId"].toString()]?.get("hidden") ?: 0))).toMutableMap()
        c.str("questionIds").split(',').map { it.trim() }.filter { it.isNotEmpty() }.associateWith { id ->
            val all = specificAnswers(c).filter { it["questionId"] == id }
            all.filter { it["commentId"] == null }.map { top -> out(top).also { it["comments"] = all.filter { r -> r["commentId"] == top["id"] }.map(::out) } }
        }
    },
    "POST specificQuestion/answer" to { c ->
        val me = c.me()
        val id = c.str("answer[questionId]")
        if (id !in specificQuestions(c)) throw ApiError(ErrorCode.UNKNOWN, msg = "No such question.")
        val text = c.str("answer[text]").trim()
        if (text.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "The comment is empty.")
        val answerId = "${System.nanoTime()}"
        // A reply belongs to the thread of the comment it answers (the top-level one).
        val commentId = c.fields["answer[commentId]"]?.takeIf { it.isNotEmpty() }?.let { cid ->
            val target = specificAnswers(c).firstOrNull { it["id"] == cid && it["questionId"] == id } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such comment.")
            (target["commentId"] ?: cid).toString()
        }
        specificAnswers(c) += mutableMapOf<String, Any?>("id" to answerId, "questionId" to id, "text" to text, "userId" to c.userId,
            "username" to me["username"], "avatar" to me["avatar"], "commentId" to commentId)
        mapOf("answerId" to answerId)
    },
    "POST specificQuestion/answer/delete" to { c ->
        c.me()
        val removed = specificAnswers(c).removeAll { it["id"] == c.str("answerId") && it["userId"] == c.userId }
        if (removed) specificAnswers(c).removeAll { it["commentId"] == c.str("answerId") }
        mapOf("result" to removed)
    },
    "GET question/list" to { c -> val mine = myAnswers(c); funQuestions(c).filter { it["questionId"].toString() !in mine.keys } },
    "GET question/answeredListBySelf" to { c ->
        val mine = myAnswers(c)
        funQuestions(c).filter { !mine[it["questionId"].toString()].isNullOrEmpty() }.map { it + mapOf("answerId" to mine[it["questionId"].toString()]) }
    },
    "POST question/answer" to { c -> answer(c, false) },
    "POST question/updateAnswer" to { c -> answer(c, true) },
    "POST question/skip" to { c -> question(c, c.str("questionId")); myAnswers(c).putIfAbsent(c.str("questionId"), ""); mapOf("result" to true) },
    "GET music/spotify" to { c ->
        c.me()
        val keyword = c.fields["keyword"].orEmpty().trim()
        if (c.int("type", 1) == 1) SONGS else SONGS.filter { keyword.isNotEmpty() && (it["name"] as String + " " + it["artists"]).contains(keyword, true) }
    },
    "POST music/save" to { c ->
        val me = c.me()
        when (c.str("status")) {
            "1" -> {
                val f = { k: String -> c.str("music[$k]") }
                me["music"] = mapOf("id" to f("musicId"), "name" to f("musicName"), "artists" to f("artists"), "url" to f("previewUrl"),
                    "externalUrl" to f("externalUrl"), "image" to mapOf("url" to f("coverUrl"), "width" to f("coverW").toInt(), "height" to f("coverH").toInt()))
            }
            "0" -> me.remove("music")
            else -> throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown status.")
        }
        mapOf("result" to true)
    },
)
