package stubs.server

import com.google.gson.Gson
import com.ralrofen.common.net.exception.ErrorCode
import okhttp3.WebSocket
import java.util.concurrent.ConcurrentHashMap

private val gson = Gson()

private const val MAX_CUSTOM_BACKGROUNDS = 8

private fun str(v: Any?): String = v?.toString().orEmpty()

/** The chat backgrounds [userId] uploaded ({attachId, url, type 99, backgroundId, status "1"}), newest first. */
internal fun customChatBackgrounds(c: Call, userId: String = c.userId!!): MutableList<Json> =
    c.store.bag("chatCustomBackgrounds") { ConcurrentHashMap<String, MutableList<Json>>() }.getOrPut(userId) { mutableListOf() }

/** A background I may use: a system one (seed "chatBackgrounds") or an approved one I uploaded. */
@Suppress("UNCHECKED_CAST")
private fun background(c: Call, attachId: String): Json =
    (c.store.seedData["chatBackgrounds"] as? List<Map<String, Any?>>).orEmpty().firstOrNull { str(it["attachId"]) == attachId }?.toMutableMap()
        ?: customChatBackgrounds(c).firstOrNull { it["attachId"] == attachId && it["status"] == "1" }
        ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such background.")

/**
 * Keeps a chat-theme message from me to [to] (type 30 with the [theme] picture, 34 back to the
 * default) as the chat socket keeps messages, and sends it to both people's open sockets.
 */
private fun themeMessage(c: Call, to: String, typeId: Int, theme: Json?) {
    val me = c.me()
    val from = str(me["userId"])
    val now = System.currentTimeMillis() / 1000
    val messages = httpMessages(c)
    messages.add(mutableMapOf("from" to from, "to" to to, "type" to typeId.toString(), "message" to "", "x_info" to "", "time" to now,
        "localId" to "", "url" to str(theme?.get("url")), "attachId" to str(theme?.get("attachId")), "duration" to 0))
    val frame = gson.toJson(mapOf("type" to "say", "messageId" to "m${messages.size}", "fromUid" to from, "toUid" to to,
        "roomId" to listOf(from, to).sortedWith(compareBy({ it.toLongOrNull() ?: Long.MAX_VALUE }, { it })).joinToString("_"),
        "typeId" to typeId, "content" to "", "url" to str(theme?.get("url")), "attachId" to str(theme?.get("attachId")),
        "time" to now, "created" to now, "status" to 1, "userId" to from, "username" to me["username"], "avatar" to me["avatar"]))
    val sockets = c.store.bag("chatSockets") { ConcurrentHashMap<String, MutableSet<WebSocket>>() }
    setOf(from, to).forEach { id -> sockets[id]?.toList()?.forEach { it.send(frame) } }
}

/** Part of the stand-in server's table ([ROUTES]): chat themes, GIF search, the survey's answers, the team channel. */
internal val CHAT_THEME_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST chat/setBackground" to { c ->
        if (((c.me()["member"] as? Number)?.toInt() ?: 0) <= 0) throw ApiError(ErrorCode.UNKNOWN, msg = "Chat themes are for premium members.")
        val other = otherUser(c, c.str("userId"))
        themeMessage(c, str(other["userId"]), 30, background(c, c.str("attachId")))
        mapOf("result" to true)
    },
    "POST chat/cancelBackground" to { c ->
        themeMessage(c, str(otherUser(c, c.str("userId"))["userId"]), 34, null)
        mapOf("result" to true)
    },
    // An uploaded picture becomes one of my backgrounds (the stand-in has no reviewer: approved at once).
    "POST chat/newBackground" to { c ->
        val attachId = c.str("attachId")
        val upload = c.store.bag("attachments") { LinkedHashMap<String, Json>() }[attachId]
        if (upload == null || upload["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "No such upload.")
        val mine = customChatBackgrounds(c)
        when {
            mine.any { it["attachId"] == attachId || it["url"] == upload["url"] } -> mapOf("result" to 0, "backgroundId" to "")
            mine.size >= MAX_CUSTOM_BACKGROUNDS -> throw ApiError(ErrorCode.UNKNOWN, msg = "You can keep up to $MAX_CUSTOM_BACKGROUNDS themes.")
            else -> {
                mine.add(0, mutableMapOf("attachId" to attachId, "url" to upload["url"], "type" to 99, "backgroundId" to "cb$attachId", "status" to "1"))
                mapOf("result" to 1, "backgroundId" to "cb$attachId")
            }
        }
    },
    "POST chat/deleteBackground" to { c ->
        val removed = customChatBackgrounds(c).removeIf { it["attachId"] == c.str("attachId") && it["backgroundId"] == c.str("backgroundId") }
        if (!removed) throw ApiError(ErrorCode.UNKNOWN, msg = "No such background.")
        mapOf("result" to true)
    },
    // Tenor is an outside service: its GIFs come from seed "tenorGifs" ({id, tags, url}), 20 a page from "pos".
    "GET chat/tenorSearch" to { c ->
        c.me()
        val q = c.str("q").trim().lowercase()
        @Suppress("UNCHECKED_CAST")
        val found = (c.store.seedData["tenorGifs"] as? List<Map<String, Any?>>).orEmpty()
            .filter { gif -> q.isNotEmpty() && (gif["tags"] as? List<*>).orEmpty().any { str(it).lowercase().contains(q) || q.contains(str(it).lowercase()) } }
        val from = c.fields["pos"]?.toIntOrNull() ?: 0
        mapOf("results" to found.drop(from).take(20).map { mapOf("id" to it["id"], "url" to it["url"]) },
            "next" to if (from + 20 < found.size) (from + 20).toString() else "")
    },
    // The survey's answers (PostAnswer JSON list), once: each answer must be one of its question's
    // in seed "surveyQuestions"; an "Other" answer needs its text.
    "POST survey/answer" to { c ->
        val me = str(c.me()["userId"])
        val answered = c.store.bag("surveyAnswers") { mutableMapOf<String, Any?>() }
        if (me in answered) throw ApiError(ErrorCode.UNKNOWN, msg = "You answered already.")
        val answers = (runCatching { gson.fromJson(c.str("answers"), List::class.java) }.getOrNull().orEmpty()).filterIsInstance<Map<*, *>>()
        @Suppress("UNCHECKED_CAST")
        val choices = (c.store.seedData["surveyQuestions"] as? List<Map<String, Any?>>).orEmpty()
            .flatMap { (it["answers"] as? List<Map<String, Any?>>).orEmpty() }
        if (answers.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please pick an answer.")
        answers.forEach { a ->
            val choice = choices.firstOrNull { it["answerId"] == a["answerId"] && it["questionId"] == a["questionId"] }
                ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such answer.")
            if (str(choice["answerChoice"]).equals("other", true) && str(a["content"]).isBlank()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please fill in your answer.")
        }
        answered[me] = answers
        mapOf("result" to true)
    },
    "POST message/teamChannel" to { c ->
        val status = c.int("status")
        if (status != 0 && status != 1) throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown status.")
        c.me()["teamChannel"] = status
        mapOf("ret" to status)
    },
)
