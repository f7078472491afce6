package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/*
 * First-date ideas (part of CENTER_MODULE_ROUTES): the list of members' ideas reads each user's own
 * idea, user["perfectDate"][0] as "POST user/firstDate/update" saves it (the approved text, else the
 * one waiting for review), and its likes are the bag "firstDateLikes" (user, idea id) that the
 * profile's "POST user/firstDate/like" keeps too. Authors the caller blocked or who blocked the
 * caller, and inactive or suspended ones, are left out; hidden authors are shown without a profile.
 */

/** The category groups: a category's group is its id / 10 (as the app's built-in list). */
private val FIRST_DATE_GROUPS = mapOf(1L to "Food & drink", 2L to "Outdoors", 3L to "Culture")

private fun visibleIdeas(c: Call): List<Pair<Json, Json>> {
    val me = c.userId!!
    return c.store.users.values.filter { u ->
        val id = u["userId"].toString()
        u["status"] !in setOf("inactive", "suspended") && (me to id) !in c.store.blocks && (id to me) !in c.store.blocks
    }.mapNotNull { u ->
        @Suppress("UNCHECKED_CAST") val idea = (u["perfectDate"] as? List<Json>)?.firstOrNull() ?: return@mapNotNull null
        if (idea["content"]?.toString().isNullOrEmpty() && idea["contentPending"]?.toString().isNullOrEmpty()) null else u to idea
    }
}

/** Newer ideas have the larger ids (the update route numbers them by time); seed ideas come first. */
private fun age(idea: Json) = idea["id"].toString().toLongOrNull() ?: 0L

private fun ideaRow(c: Call, u: Json, idea: Json): Json {
    val ideaId = idea["id"].toString()
    val likes = firstDateLikes(c)
    val hidden = (u["hidden"] as? Number)?.toInt() ?: 0 != 0
    @Suppress("UNCHECKED_CAST") val home = u["location"] as? Map<String, Any?> ?: emptyMap()
    val gender = (u["gender"] as? Number)?.toInt() ?: 0
    return mutableMapOf(
        "id" to ideaId, "perfectDateId" to ideaId, "userId" to u["userId"].toString(), "username" to u["username"],
        "avatar" to (u["avatar"] ?: ""), "age" to u["age"], "gender" to mapOf("id" to gender), "genderValue" to gender,
        "membership" to ((u["member"] as? Number)?.toInt() ?: 0), "verified" to ((u["verified"] as? Number)?.toInt() ?: 0),
        "isHideProfile" to hidden, "showInput" to !hidden,
        "uCityName" to (home["city"] ?: ""), "uStateAbbr" to (home["state"] ?: ""), "uCountryCode" to (home["countCode"] ?: ""),
        "content" to idea["content"]?.toString().orEmpty().ifEmpty { idea["contentPending"]?.toString().orEmpty() },
        "place" to idea["place"]?.toString().orEmpty().ifEmpty { idea["placePending"]?.toString().orEmpty() },
        "category" to idea["category"], "categoryId" to idea["categoryId"],
        "cityName" to (idea["cityName"] ?: ""), "stateAbbr" to (idea["stateAbbr"] ?: idea["stateName"] ?: ""),
        "likeCnt" to likes.count { it.second == ideaId }, "likedIdea" to if ((c.userId!! to ideaId) in likes) 1 else 0,
        "attachments" to (idea["attachments"] ?: emptyList<Any>()), "videoAttachments" to (idea["videoAttachments"] ?: emptyList<Any>()),
    )
}

internal val FIRST_DATE_IDEA_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET firstDate/categories" to { c ->
        c.me()
        val counts = visibleIdeas(c).groupingBy { (_, idea) -> idea["categoryId"]?.toString()?.toDoubleOrNull()?.toLong() }.eachCount()
        FIRST_DATE_GROUPS.map { (groupId, name) ->
            mapOf("id" to groupId, "category" to name, "children" to FIRST_DATE_CATEGORIES.filterKeys { it / 10 == groupId }
                .map { (id, child) -> mapOf("id" to id, "category" to child, "cnt" to (counts[id] ?: 0)) })
        }
    },
    "GET firstDate/list" to { c ->
        c.me()
        val categoryId = c.str("categoryId").toLong()
        val gender = c.fields["gender"]?.toIntOrNull()
        var ideas = visibleIdeas(c).filter { (u, idea) ->
            idea["categoryId"]?.toString()?.toDoubleOrNull()?.toLong() == categoryId && (gender == null || (u["gender"] as? Number)?.toInt() == gender)
        }.map { (u, idea) -> ideaRow(c, u, idea) to age(idea) }
        ideas = when (c.fields["sort"]) {
            "popular" -> ideas.sortedWith(compareByDescending<Pair<Json, Long>> { it.first["likeCnt"] as Int }.thenByDescending { it.second })
            "oldest" -> ideas.sortedBy { it.second }
            else -> ideas.sortedByDescending { it.second }
        }
        mapOf("count" to ideas.size, "results" to page(ideas.map { it.first }, c.int("page", 1), 10))
    },
    "POST firstDate/likeIdea" to { c ->
        c.me()
        val ideaId = c.str("perfectDateId")
        if (visibleIdeas(c).none { (_, idea) -> idea["id"].toString() == ideaId }) throw ApiError(ErrorCode.UNKNOWN, msg = "This idea is no longer here.")
        if (c.str("status") == "1") firstDateLikes(c) += c.userId!! to ideaId else firstDateLikes(c) -= c.userId!! to ideaId
        null
    },
)
