package stubs.server

import com.ralrofen.common.net.exception.ErrorCode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** My own hobby tags ({content, id}), kept on my profile where "GET user/customizedHobby" reads them. */
@Suppress("UNCHECKED_CAST")
private fun myTags(c: Call) = c.me().getOrPut("customizedHobbyList") { mutableListOf<Json>() } as MutableList<Json>

/** The bisexual-tendency questions; each answer carries its points (server-only). */
private val TENDENCY = listOf(
    "Have you ever felt attracted to more than one gender?" to listOf("Never" to 0, "Sometimes" to 12, "Often" to 25),
    "Do you picture yourself dating someone of the same gender?" to listOf("No" to 0, "Maybe" to 12, "Yes" to 25),
    "Have you had a crush on someone of the same gender?" to listOf("No" to 0, "Once" to 12, "Several times" to 25),
    "Does a partner's gender matter to you?" to listOf("A lot" to 0, "A little" to 12, "Not at all" to 25),
)

private fun tendencyAnswer(qId: String, aId: String): Int? =
    TENDENCY.getOrNull(qId.toIntOrNull()?.minus(1) ?: -1)?.second?.getOrNull(aId.substringAfter('-').toIntOrNull()?.minus(1) ?: -1)
        ?.takeIf { aId.substringBefore('-') == qId }?.second

private fun tendencyScores(c: Call) = c.store.bag("bisexualScores") { ConcurrentHashMap<String, Double>() }

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val USER_MORE_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST user/customizedHobby/add" to { c ->
        val content = c.str("content").trim()
        if (content.isEmpty() || content.length > 25) throw ApiError(ErrorCode.UNKNOWN, msg = "A tag has 1 to 25 characters.")
        val tags = myTags(c)
        if (tags.any { (it["content"] as String).equals(content, true) }) throw ApiError(ErrorCode.UNKNOWN, msg = "You already have this tag.")
        val id = c.store.bag("customizedHobbyIds") { AtomicInteger(100) }.incrementAndGet()
        tags.add(0, mutableMapOf("content" to content, "id" to id))
        mapOf("result" to id)
    },
    "POST user/customizedHobby/delete" to { c ->
        val id = c.int("id")
        if (!myTags(c).removeIf { (it["id"] as Number).toInt() == id }) throw ApiError(ErrorCode.UNKNOWN, msg = "No such tag.")
        mapOf("result" to true)
    },
    "GET bisexualTendency/questions" to { _ ->
        TENDENCY.mapIndexed { i, (q, answers) ->
            mapOf("questionId" to "${i + 1}", "question" to q,
                "answers" to answers.mapIndexed { j, (a, _) -> mapOf("answerId" to "${i + 1}-${j + 1}", "answer" to a) })
        }
    },
    "POST bisexualTendency/submit" to { c ->
        val answers = c.str("answers").split(',').filter { it.isNotBlank() }.associate { it.substringBefore(':') to it.substringAfter(':') }
        if (answers.size != TENDENCY.size) throw ApiError(ErrorCode.UNKNOWN, msg = "Answer every question.")
        val score = answers.entries.sumOf { (q, a) -> tendencyAnswer(q, a) ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No such answer.") }.toDouble()
        tendencyScores(c)[c.userId!!] = score
        mapOf("score" to score)
    },
    "GET bisexualTendency/result" to { c ->
        val userId = c.str("userId")
        otherUser(c, userId)
        mapOf("score" to (tendencyScores(c)[userId] ?: throw ApiError(ErrorCode.UNKNOWN, msg = "No test taken yet.")))
    },
    "GET photo/privateAlbum/shared" to { c -> albumUsers(c, 1) },
    "GET photo/privateAlbum/requests" to { c -> albumUsers(c, 2) },
    "GET photo/publicRequests" to { c ->
        val read = photoRequestsRead(c)
        page(photoRequestedBy(c).mapNotNull { c.store.users[it] }.filter { it["status"] != "inactive" }, c.int("page", 1), 20).map { u ->
            listUser(c, u).also {
                it["blockedMe"] = if ((u["userId"].toString() to c.userId!!) in c.store.blocks) 1 else 0
                it["isNew"] = if (u["userId"] in read) 0 else 1
            }
        }
    },
    "POST photo/publicRequest/delete" to { c ->
        if (!photoRequestedBy(c).remove(c.str("userId"))) throw ApiError(ErrorCode.UNKNOWN, msg = "No such request.")
        photoRequestsRead(c).remove(c.str("userId"))
        mapOf("result" to true)
    },
    "POST photo/publicRequest/read" to { c ->
        if (c.str("userId") !in photoRequestedBy(c)) throw ApiError(ErrorCode.UNKNOWN, msg = "No such request.")
        photoRequestsRead(c).add(c.str("userId"))
        mapOf("result" to true)
    },
)

/** The users whose access to my private album has [status] (1 shared, 2 asked), a page of 20, as list rows. */
/** The users who asked me to post public photos ("POST photo/invitePost"), and those of them I have seen. */
@Suppress("UNCHECKED_CAST")
private fun photoRequestedBy(c: Call) = c.me().getOrPut("photoRequestedBy") { mutableListOf<String>() } as MutableList<String>
@Suppress("UNCHECKED_CAST")
private fun photoRequestsRead(c: Call) = c.me().getOrPut("photoRequestsRead") { mutableSetOf<String>() } as MutableSet<String>

private fun albumUsers(c: Call, status: Int): List<Json> {
    val me = c.me()["userId"].toString()
    val ids = albumAccess(c).filter { (k, v) -> k.first == me && v == status }.keys.map { it.second }.sorted()
    return page(ids.mapNotNull { c.store.users[it] }.filter { it["status"] != "inactive" }, c.int("page", 1), 20).map { u ->
        listUser(c, u).also { it["blockedMe"] = if ((u["userId"].toString() to me) in c.store.blocks) 1 else 0 }
    }
}
