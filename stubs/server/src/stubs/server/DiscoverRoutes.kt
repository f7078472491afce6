package stubs.server

/*
 * Discover: the search grid (plain and extended), the verified-members and premium-members lists.
 * All answer from the store's users: active, not me, not hidden, not blocked either way. Filter
 * fields are the app's "find[...]" fields: gender (matchGender bits: gender g is bit g-1; absent =
 * my matchGender), age / height / income ("range:min,max" or "gte:min"), countryId / stateId /
 * cityId (my region), photo ("1" = only users with a photo), the multiple-choice fields marital,
 * religion, ethnicity, smoke, drink, children, bodyType, livingWith (sums of option bits), and "sort" ("" recommended = verified
 * and members first, "active" = most recently active, "newest" = newest accounts first). Pages
 * are "page" (from 1) of "pageSize" users (default 30).
 */

private const val DEFAULT_PAGE_SIZE = 30

private fun num(u: Json, key: String): Long = (u[key] as? Number)?.toLong() ?: u[key]?.toString()?.toLongOrNull() ?: 0L

private fun locationOf(u: Json, key: String): String = ((u["location"] as? Map<*, *>)?.get(key))?.toString().orEmpty()

/** "range:a,b" / "gte:a" / "a" -> the bounds (null = open). */
private fun bounds(v: String?): Pair<Long?, Long?>? {
    if (v.isNullOrBlank()) return null
    return when {
        v.startsWith("range:") -> v.removePrefix("range:").split(',').let { it.getOrNull(0)?.trim()?.toLongOrNull() to it.getOrNull(1)?.trim()?.toLongOrNull() }
        v.startsWith("gte:") -> v.removePrefix("gte:").trim().toLongOrNull() to null
        v.startsWith("lte:") -> null to v.removePrefix("lte:").trim().toLongOrNull()
        else -> v.toLongOrNull().let { it to it }
    }
}

private fun inBounds(value: Long, b: Pair<Long?, Long?>?): Boolean =
    b == null || ((b.first == null || value >= b.first!!) && (b.second == null || value <= b.second!!))

/** The users the caller may see at all. */
private fun visibleUsers(c: Call): List<Json> {
    val myId = c.userId!!
    return c.store.users.values.filter { u ->
        val id = u["userId"].toString()
        id != myId && u["status"] == "active" && num(u, "hidden") == 0L &&
            (id to myId) !in c.store.blocks && (myId to id) !in c.store.blocks
    }
}

private fun genderMatches(c: Call, u: Json): Boolean {
    val mask = c.fields["find[gender]"]?.toLongOrNull() ?: num(c.me(), "matchGender")
    val gender = num(u, "gender")
    return mask == 0L || gender <= 0L || mask and (1L shl (gender - 1).toInt()) != 0L
}

/** The basic filter (gender, age): what the extended search keeps when it widens. */
private fun basicMatch(c: Call, u: Json): Boolean =
    genderMatches(c, u) && inBounds(num(u, "age"), bounds(c.fields["find[age]"]))

/** The search filter's multiple-choice fields and the user fields they test. */
private val MULTI_CHOICE_FIELDS = listOf(
    "marital" to "marital", "religion" to "religion", "ethnicity" to "ethnicity", "smoke" to "smoke",
    "drink" to "drink", "children" to "haveChildren", "bodyType" to "body", "livingWith" to "disability",
)

/** Every filter field the request carries. */
private fun fullMatch(c: Call, u: Json): Boolean {
    if (!basicMatch(c, u)) return false
    if (!inBounds(num(u, "height"), bounds(c.fields["find[height]"])) && u["height"] != null) return false
    c.fields["find[income]"]?.let { if (!inBounds(num(u, "income"), bounds(it))) return false }
    if (c.fields["find[photo]"] == "1" && (u["avatar"] as? String).isNullOrEmpty()) return false
    // Multiple-choice filters: the sum of the chosen option bits; a user matches when their
    // answer (a bit, or a bit sum for living-with) shares a bit with it.
    for ((field, userKey) in MULTI_CHOICE_FIELDS) {
        val wanted = c.fields["find[$field]"]?.toLongOrNull() ?: 0L
        if (wanted != 0L && wanted and num(u, userKey) == 0L) return false
    }
    for (key in listOf("countryId", "stateId", "cityId")) {
        val wanted = c.fields["find[$key]"].orEmpty()
        if (wanted.isNotEmpty() && locationOf(u, key) != wanted) return false
    }
    return true
}

private fun sorted(c: Call, users: List<Json>): List<Json> = when (c.fields["sort"].orEmpty()) {
    "active" -> users.sortedWith(compareByDescending<Json> { num(it, "lastActive") }.thenByDescending { num(it, "userId") })
    "newest" -> users.sortedByDescending { num(it, "userId") }
    else -> users.sortedWith(compareByDescending<Json> { num(it, "verified") }.thenByDescending { num(it, "member") }.thenBy { num(it, "userId") })
}

/** A grid card: the list fields plus what the cards show. */
private fun searchCard(c: Call, u: Json): Json {
    val id = u["userId"].toString()
    return listUser(c, u).apply {
        put("photoCnt", (u["photos"] as? List<*>)?.size ?: if ((u["avatar"] as? String).isNullOrEmpty()) 0 else 1)
        put("likedMe", if (isLiked(c, id, c.userId!!)) 1 else 0)
        put("isLiked", if (isLiked(c, c.userId!!, id)) 1 else 0)
        put("isOnline", u["isOnline"] == true)
        put("isOnLineRecently", u["isOnLineRecently"] == true)
        for (key in listOf("verifiedIncome", "verifiedMultiMillionaire", "disability", "income")) u[key]?.let { put(key, it) }
    }
}

private fun pageOf(c: Call, users: List<Json>): List<Json> =
    page(sorted(c, users), c.int("page", 1), c.int("pageSize", DEFAULT_PAGE_SIZE)).map { searchCard(c, it) }

private fun browse(c: Call): List<Json> = pageOf(c, visibleUsers(c).filter { fullMatch(c, it) })

/**
 * The extended search: list = the page of users matching every filter; extends (first page only)
 * = users matching the basic filter (gender, age) but not all the others, for a short result.
 */
private fun extSearch(c: Call): Json {
    val visible = visibleUsers(c)
    val strict = visible.filter { fullMatch(c, it) }
    val list = pageOf(c, strict)
    val short = list.size < c.int("pageSize", DEFAULT_PAGE_SIZE)
    val strictIds = strict.map { it["userId"] }.toSet()
    val extends = if (short && c.int("page", 1) == 1 || list.isEmpty()) {
        sorted(c, visible.filter { it["userId"] !in strictIds && basicMatch(c, it) }).take(DEFAULT_PAGE_SIZE).map { searchCard(c, it) }
    } else emptyList()
    return mutableMapOf("list" to list, "extends" to extends)
}

private fun verified(c: Call): List<Json> = pageOf(c, visibleUsers(c).filter { num(it, "verified") == 1L && genderMatches(c, it) })

private fun premium(c: Call): List<Json> = pageOf(c, visibleUsers(c).filter { num(it, "member") > 0L && genderMatches(c, it) })

/** Users whose own preferences I fit: my gender in their matchGender bits, my age in their matchAge. */
private fun reverse(c: Call): List<Json> {
    val me = c.me()
    val myGender = num(me, "gender")
    val mask = c.fields["find[gender]"]?.toLongOrNull() ?: 0L
    return pageOf(c, visibleUsers(c).filter { u ->
        val age = u["matchAge"] as? Map<*, *>
        val min = (age?.get("min") as? Number)?.toLong()
        val max = (age?.get("max") as? Number)?.toLong()
        myGender > 0L && num(u, "matchGender") and (1L shl (myGender - 1).toInt()) != 0L &&
            inBounds(num(me, "age"), min to max) &&
            (mask == 0L || mask and (1L shl (num(u, "gender") - 1).toInt().coerceAtLeast(0)) != 0L)
    })
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val DISCOVER_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET search/browse" to ::browse,
    "GET search/ext" to ::extSearch,
    "GET search/verified" to ::verified,
    "GET search/premium" to ::premium,
    "GET search/reverse" to ::reverse,
)
