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

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val USER_EDIT_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST user/updateMoreInfo" to { c ->
        val me = c.me()
        val category = c.str("categoryName")
        val data = c.fields.mapNotNull { (k, v) -> Regex("""moreInfoData\[(\w+)]""").matchEntire(k)?.let { it.groupValues[1] to v } }.toMap()
        val attachments = data["attachIds"].orEmpty().split(',').filter { it.isNotBlank() }.map { mapOf("id" to it, "url" to "https://img/attach/$it.jpg", "type" to 1) }
        val story = mutableMapOf<String, Any?>("content" to (data["content"] ?: ""), "attachments" to attachments)
        me[category] = story
        story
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
        c.me()
        val all = specificQuestions(c)
        if (all[c.str("questionId")]?.get("userId") != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "No such question.")
        all.remove(c.str("questionId")); specificAnswers(c).removeAll { it["questionId"] == c.str("questionId") }
        mapOf("result" to true)
    },
    "GET specificQuestion/list" to { c ->
        c.me(); otherUser(c, c.str("userId"))
        specificQuestions(c).values.filter { it["userId"] == c.str("userId") }.map { mapOf("questionId" to it["questionId"], "question" to it["question"]) }
    },
    "GET specificQuestion/answers" to { c ->
        c.me()
        c.str("questionIds").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .associateWith { id -> specificAnswers(c).filter { it["questionId"] == id } }
    },
    "POST specificQuestion/answer" to { c ->
        val me = c.me()
        val id = c.str("answer[questionId]")
        if (id !in specificQuestions(c)) throw ApiError(ErrorCode.UNKNOWN, msg = "No such question.")
        val text = c.str("answer[text]").trim()
        if (text.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "The comment is empty.")
        val answerId = "${System.nanoTime()}"
        specificAnswers(c) += mutableMapOf<String, Any?>("id" to answerId, "questionId" to id, "text" to text, "userId" to c.userId,
            "username" to me["username"], "avatar" to me["avatar"], "commentId" to c.fields["answer[commentId]"])
        mapOf("answerId" to answerId)
    },
    "POST specificQuestion/answer/delete" to { c ->
        c.me()
        mapOf("result" to specificAnswers(c).removeAll { it["id"] == c.str("answerId") && it["userId"] == c.userId })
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
