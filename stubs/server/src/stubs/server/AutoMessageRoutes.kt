package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/*
 * Auto-reply messages (part of ROUTES): the bag "autoMessages" of {id, userId, content}, the newest
 * first. The chat socket answers a message with the receiver's first one (type 45, once a conversation).
 */

private fun autoMessages(store: Store) = store.bag("autoMessages") { mutableListOf<Json>() }

/** The text of an auto-reply message: 1 to 200 characters once trimmed. */
private fun autoMessageText(c: Call): String = c.str("content").trim().also {
    if (it.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please write your auto-reply message.")
    if (it.length > 200) throw ApiError(ErrorCode.UNKNOWN, msg = "An auto-reply message holds at most 200 characters.")
}

private fun ownAutoMessage(c: Call): Json = autoMessages(c.store).firstOrNull { it["id"] == c.str("id") && it["userId"] == c.userId }
    ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This auto-reply message no longer exists.")

/** [owner]'s first auto-reply message to [to], as a type-45 chat message, unless [owner] already sent [to] one. */
internal fun sendAutoReply(store: Store, owner: String, to: String) {
    val text = autoMessages(store).firstOrNull { it["userId"] == owner }?.get("content")?.toString() ?: return
    if (httpMessages(Call(store, emptyMap(), null)).any { it["from"] == owner && it["to"] == to && it["type"] == "45" }) return
    keepChatMessage(store, owner, to, 45, text)
}

internal val AUTO_MESSAGE_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET autoMessage/list" to { c ->
        c.me()
        autoMessages(c.store).filter { it["userId"] == c.userId }.map { it - "userId" }
    },
    "POST autoMessage/add" to { c ->
        c.me()
        val message: Json = mutableMapOf("id" to "am${System.nanoTime()}", "userId" to c.userId, "content" to autoMessageText(c))
        val all = autoMessages(c.store)
        synchronized(all) { all.add(0, message) }
        message - "userId"
    },
    "POST autoMessage/edit" to { c ->
        c.me()
        val content = autoMessageText(c)
        ownAutoMessage(c)["content"] = content
        emptyMap<String, Any>()
    },
    "POST autoMessage/delete" to { c ->
        c.me()
        val message = ownAutoMessage(c)
        val all = autoMessages(c.store)
        synchronized(all) { all.remove(message) }
        emptyMap<String, Any>()
    },
)
