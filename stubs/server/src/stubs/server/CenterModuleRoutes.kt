package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/*
 * App-center mini-modules: the dating gallery (pictures from the seed "datingGallery": a list of
 * {photoId, src}, else three stand-in pictures; likes kept per picture) and match-or-not's advice
 * on an uploaded photo.
 */

@Suppress("UNCHECKED_CAST")
private fun galleryPictures(c: Call): List<Json> = c.store.bag("datingGalleryPictures") {
    ((c.store.seedData["datingGallery"] as? List<Map<String, Any?>>)
        ?: (1..3).map { mapOf("photoId" to "g$it", "src" to picture(c.store, "gallery$it.png")) })
        .map { it.toMutableMap().apply { this["likers"] = java.util.concurrent.ConcurrentHashMap.newKeySet<String>() } }
}

@Suppress("UNCHECKED_CAST")
private fun likers(picture: Json) = picture["likers"] as MutableSet<String>

private fun uploadedPhoto(c: Call, attachId: String): Json {
    val photo = c.store.bag("attachments") { LinkedHashMap<String, Json>() }[attachId]
    if (photo == null || photo["userId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "Please upload your photo again.")
    return photo
}

/**
 * "My experience" posts are moments of type 35, one a user: the experience the profile keeps
 * (learnedFromExperience, saved by "POST user/updateProfile"). They are brought in step with the
 * profiles before a list of that type is read; a post keeps its date while its text is unchanged.
 */
@Suppress("UNCHECKED_CAST")
private fun syncExperiences(c: Call) {
    val moments = c.store.bag<MutableList<Json>>("moments") { error("the moments are made by MomentRoutes") }
    synchronized(moments) {
        c.store.users.forEach { (userId, user) ->
            val text = user["learnedFromExperience"]?.toString().orEmpty().trim()
            val old = moments.firstOrNull { it["timelineId"] == "exp-$userId" }
            when {
                text.isEmpty() -> old?.let { moments.remove(it) }
                old == null -> moments.add(0, mutableMapOf(
                    "timelineId" to "exp-$userId", "userId" to userId, "timelineType" to "35", "timelineDes" to text,
                    "timelineDate" to System.currentTimeMillis() / 1000, "attachments" to emptyList<Any>(), "hashtags" to emptyList<Any>(),
                    "likedBy" to mutableSetOf<String>(), "comments" to mutableListOf<Json>(),
                ))
                old["timelineDes"] != text -> { old["timelineDes"] = text; old["timelineDate"] = System.currentTimeMillis() / 1000 }
            }
        }
    }
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val CENTER_MODULE_ROUTES: Map<String, (Call) -> Any?> = STD_STORY_ROUTES + DRIFT_BOTTLE_ROUTES + VALUABLE_IDEA_ROUTES + SHOW_OFF_ROUTES + ANGEL_FUND_ROUTES + FIRST_DATE_IDEA_ROUTES + mapOf(
    "GET timeline/list" to { c ->
        val list = MOMENT_ROUTES.getValue("GET timeline/list")
        if (c.fields["type"].orEmpty().split(',', '[', ']', ' ').contains("35")) {
            list(c) // makes the moments if they are not there yet
            syncExperiences(c)
        }
        list(c)
    },
    "GET datingGallery/list" to { c ->
        c.me()
        galleryPictures(c).map { p ->
            mapOf("photoId" to p["photoId"], "src" to p["src"], "likeCnt" to likers(p).size, "voted" to if (c.userId in likers(p)) 1 else 0)
        }
    },
    "POST datingGallery/like" to { c ->
        c.me()
        val picture = galleryPictures(c).firstOrNull { it["photoId"] == c.str("photoId") }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This picture no longer exists.")
        if (c.int("isLike") == 1) likers(picture).add(c.userId!!) else likers(picture).remove(c.userId!!)
        mapOf("result" to true)
    },
    "POST matchOrNot/suggestion" to { c ->
        c.me()
        val photo = uploadedPhoto(c, c.str("attachId"))
        // The stand-in's advisor: a fixed piece of advice a photo, chosen by its id.
        val tips = listOf(
            "A clear, well-lit face photo works best: step closer to a window and smile.",
            "Show one of your hobbies in the background: it gives matches something to ask about.",
            "Crop out other people so matches know at once which one is you.",
        )
        mapOf("suggestion" to tips[Math.floorMod(photo["id"].toString().hashCode(), tips.size)])
    },
)
