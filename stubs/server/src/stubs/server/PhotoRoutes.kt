package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/** attachId -> ids of the users who like that photo. */
private fun photoLikes(c: Call) = c.store.bag("photoLikes") { HashMap<String, MutableSet<String>>() }

/** Every photo report received, newest last. */
internal fun photoReports(c: Call) = c.store.bag("photoReports") { mutableListOf<Json>() }

/** A photo of [owner] (public, private or other album) by its attachId, as kept in the store. */
@Suppress("UNCHECKED_CAST")
private fun ownedPhoto(owner: Json, attachId: String): MutableMap<String, Any?>? =
    listOf("photos", "privateAlbum", "luxuryAlbum", "petAlbum").asSequence()
        .flatMap { (owner[it] as? List<MutableMap<String, Any?>>).orEmpty().asSequence() }
        .firstOrNull { it["attachId"]?.toString() == attachId }

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val PHOTO_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST photo/like" to { c ->
        c.me()
        val owner = otherUser(c, c.str("userId"))
        val attachId = c.str("attachId")
        val likers = photoLikes(c).getOrPut(attachId) { mutableSetOf() }
        when (c.str("type")) {
            "upVote" -> likers += c.userId!!
            "cancel", "downVote" -> likers -= c.userId!!
            else -> throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown like type")
        }
        ownedPhoto(owner, attachId)?.set("likeCnt", likers.size)
        mapOf("result" to true)
    },
    "POST user/block" to { c ->
        c.me()
        val userId = c.str("userId")
        if (userId == c.userId || c.store.users[userId] == null) throw ApiError(ErrorCode.ERROR_USER_IS_UNAVAILABLE)
        c.store.blocks += c.userId!! to userId
        mapOf("result" to true)
    },
    "POST photo/reportChatImage" to { c ->
        c.me()
        photoReports(c) += mutableMapOf(
            "reporter" to c.userId, "userId" to c.str("userId"), "reason" to c.str("reason"),
            "content" to c.fields["content"].orEmpty(), "type" to c.str("type"), "messageId" to c.fields["messageId"].orEmpty()
        )
        mapOf("result" to true)
    },
    "POST photo/invitePost" to { c ->
        c.me()
        val other = otherUser(c, c.str("userId"))
        @Suppress("UNCHECKED_CAST")
        val askedBy = other.getOrPut("photoRequestedBy") { mutableListOf<String>() } as MutableList<String>
        if (c.userId!! !in askedBy) {
            askedBy += c.userId!!
            // The request reaches the other user as a chat message (type 12, "request upload photo").
            keepChatMessage(c.store, c.userId!!, other["userId"].toString(), 12, "[Photo request]")
        }
        mapOf("result" to true)
    },
    "POST photo/privateAlbum" to { c ->
        c.me()
        val other = otherUser(c, c.str("userId"))
        val access = c.store.bag("privateAlbumAccess") { HashMap<Pair<String, String>, Int>() } // (owner, viewer) -> status
        when (c.str("action")) {
            "request" -> if ((access.putIfAbsent(other["userId"].toString() to c.userId!!, 2) ?: 2) == 2)
                keepChatMessage(c.store, c.userId!!, other["userId"].toString(), 8, "[Private album request]")
            "share" -> access[c.userId!! to other["userId"].toString()] = 1
            "notshare" -> access.remove(c.userId!! to other["userId"].toString())
            else -> throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown action")
        }
        mapOf("result" to true)
    },
    "POST video/deleteProfileVideo" to { c ->
        @Suppress("UNCHECKED_CAST")
        val videos = c.me()["profileVideo"] as? MutableList<Map<String, Any?>>
        val removed = videos?.removeAll { it["attachId"]?.toString() == c.str("attachId") } ?: false
        if (!removed) throw ApiError(ErrorCode.UNKNOWN, msg = "No such video")
        mapOf("result" to true)
    },
)
