package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/*
 * Valuable ideas (part of CENTER_MODULE_ROUTES): the topics (seed "valuableIdeaTypes", else three
 * stand-in topics) and the bag "valuableIdeas" of sent ideas {ideaId, userId, typeId, typeName,
 * content, tipLink, pictures, status (0 pending review), created, comments}.
 */

@Suppress("UNCHECKED_CAST")
private fun ideaTypes(c: Call): List<Map<String, Any?>> = (c.store.seedData["valuableIdeaTypes"] as? List<Map<String, Any?>>)
    ?: listOf("Product" to "1", "Marketing" to "2", "Safety" to "3").map { (name, id) -> mapOf("id" to id, "descr" to name) }

@Suppress("UNCHECKED_CAST")
private fun ideas(c: Call) = c.store.bag("valuableIdeas") { mutableListOf<Json>() } as MutableList<Json>

private val WEB_LINK = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)

internal val VALUABLE_IDEA_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET valuableIdea/types" to { c -> c.me(); ideaTypes(c) },
    "POST valuableIdea/post" to { c ->
        c.me()
        val type = ideaTypes(c).firstOrNull { it["id"].toString() == c.str("typeId") }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Please choose a topic.")
        val content = c.str("content").trim()
        if (content.length < 50) throw ApiError(ErrorCode.UNKNOWN, msg = "An idea needs at least 50 characters.")
        if (content.length > 4000) throw ApiError(ErrorCode.UNKNOWN, msg = "An idea holds at most 4000 characters.")
        val link = c.fields["tipLink"].orEmpty().trim()
        if (link.isNotEmpty() && !WEB_LINK.matches(link)) throw ApiError(ErrorCode.UNKNOWN, msg = "Please enter a valid web address.")
        @Suppress("UNCHECKED_CAST") val uploads = c.store.bag("attachments") { LinkedHashMap<String, Json>() } as Map<String, Json>
        val pictures = c.fields["pictureIds"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { id ->
            val a = uploads[id]
            if (a == null || a["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Please upload your photo again.")
            mapOf("id" to id, "url" to a["url"], "type" to 1)
        }
        if (pictures.size > 3) throw ApiError(ErrorCode.UNKNOWN, msg = "An idea holds at most 3 photos.")
        val list = ideas(c)
        synchronized(list) {
            list += mutableMapOf("ideaId" to "i${System.nanoTime()}", "userId" to c.userId, "typeId" to type["id"].toString(),
                "typeName" to type["descr"], "content" to content, "tipLink" to link, "pictures" to pictures, "status" to 0,
                "created" to System.currentTimeMillis() / 1000, "comments" to mutableListOf<Json>())
        }
        mapOf("result" to true)
    },
    "GET valuableIdea/list" to { c ->
        c.me()
        val status = c.int("status", 0)
        ideas(c).filter { it["userId"] == c.userId && it["status"] == status }.reversed().map { it - "userId" }
    },
    "POST valuableIdea/comment" to { c ->
        c.me()
        val idea = ideas(c).firstOrNull { it["ideaId"] == c.str("ideaId") && it["userId"] == c.userId }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This idea is no longer here.")
        val text = c.str("comment").trim()
        if (text.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please write a comment.")
        val id = "ic${System.nanoTime()}"
        @Suppress("UNCHECKED_CAST") (idea["comments"] as MutableList<Json>) += mutableMapOf("commentId" to id, "userId" to c.userId, "comment" to text)
        mapOf("commentId" to id)
    },
)
