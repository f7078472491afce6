package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/** The text of a customized wink: 10 to 100 characters once trimmed. */
private fun customWinkText(c: Call): String = c.str("content").trim().also {
    if (it.length !in 10..100) throw ApiError(ErrorCode.UNKNOWN, msg = "A wink has 10 to 100 characters.")
}

/** Dating-tip categories (category, cid, id, title, children: the sub-categories a tip is posted under). */
private val ADVICE_CATEGORIES: List<Json> = listOf(
    Triple("before", "Before the date", listOf("Planning the date", "First messages")),
    Triple("during", "On the date", listOf("Conversation", "Staying safe")),
    Triple("after", "After the date", emptyList()),
).map { (category, title, children) ->
    mutableMapOf<String, Any?>("id" to category, "cid" to category, "category" to category, "title" to title, "children" to children.mapIndexed { i, child ->
        mutableMapOf<String, Any?>("id" to "$category-${i + 1}", "cid" to category, "category" to category, "title" to child)
    })
}

/** Posted dating tips, oldest first (id, userId, title, content, categoryId, likes, time); three to start with. */
private fun adviceTips(c: Call) = c.store.bag("adviceTips") {
    mutableListOf<Json>(
        mutableMapOf("id" to "tip-1", "title" to "Meet somewhere public", "content" to "A cafe or a busy park is a good first place.", "categoryId" to "during-2", "likes" to 12),
        mutableMapOf("id" to "tip-2", "title" to "Ask about their weekend", "content" to "Open questions keep a talk going.", "categoryId" to "during-1", "likes" to 8),
        mutableMapOf("id" to "tip-3", "title" to "Say thank you", "content" to "A short message the next day goes a long way.", "categoryId" to "after", "likes" to 5),
    )
}

/** Accounts deleted through the settings: userId -> the account as it was. */
internal fun deletedAccounts(c: Call) = c.store.bag("deletedAccounts") { java.util.concurrent.ConcurrentHashMap<String, Json>() }

/** Reports of users made on the report screen: its fields, who sent it and when. */
internal fun userReports(c: Call) = c.store.bag("userReports") { mutableListOf<Json>() }

/** (me, other): conversations I hid from my messages. */
internal fun hiddenConversations(c: Call) = c.store.bag("hiddenConversations") { java.util.concurrent.ConcurrentHashMap.newKeySet<Pair<String, String>>() }

/** The push switches of each user (the same bag "GET notification/status" answers from). */
private fun pushSwitches(c: Call) = c.store.bag("notificationSwitches") { HashMap<String, MutableMap<String, Int>>() }

/** The switch each type the app sends to "POST notification/set" turns. */
private val PUSH_TYPES = mapOf("message" to "new_message", "match" to "new_match", "wink" to "new_wink", "view" to "new_view",
    "moment_like" to "new_moment_like", "moment_comment" to "new_moment_comment", "blog_like" to "new_blog_like",
    "blog_comment" to "new_blog_comment", "new_photo_request" to "new_photo_request", "request_photo" to "new_private_photo_request",
    "share_photo" to "new_share_private_photo_to_me", "profile_like" to "new_profile_like", "profile_comment" to "new_profile_comment",
    "team_channel_message" to "new_team_channel_message", "drift" to "drift", "connection" to "connection", "activity" to "activity")

/** The help center's questions, unless the seed's "app" gives its own "faq". */
private val FAQ = listOf(
    mapOf("question" to "How do I hide my profile?", "answer" to "Go to Settings, Privacy and turn on Hide from all members."),
    mapOf("question" to "How do I verify my profile?", "answer" to "Open your profile and go to the Verifications page to verify your photo."),
    mapOf("question" to "How do I cancel my subscription?", "answer" to "Subscriptions are managed in Google Play. If you need help, please email us at support@app.example."),
)

/** The caller's account after checking the password field against it. */
private fun checkOwnPassword(c: Call): Json {
    val me = c.me()
    if (me["password"] != c.str("password")) throw ApiError(ErrorCode.ERROR_PASSWORD_WRONG)
    return me
}

/** Ends every session of [userId]. */
private fun signOutEverywhere(c: Call, userId: String) {
    c.store.tokens.values.removeAll { it == userId }
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. Settings. */
internal val SETTING_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET advice/category" to { c ->
        c.me()
        mapOf("list" to ADVICE_CATEGORIES, "categoryCnt" to adviceTips(c).groupingBy { it["categoryId"] }.eachCount().map { (id, n) -> mapOf("categoryId" to id, "cnt" to n) })
    },
    "GET advice/list" to { c ->
        c.me()
        val size = c.int("pageSize", 10).coerceIn(1, 50)
        val page = c.int("pageNum", 1).coerceAtLeast(1)
        val all = adviceTips(c).reversed()
        val tips = when {
            c.int("topPopular", 0) == 1 -> all.sortedByDescending { (it["likes"] as? Number)?.toInt() ?: 0 }.take(size)
            c.fields["categoryId"] == "tips_by_date" -> all
            else -> all.filter { it["categoryId"] == c.fields["categoryId"] }
        }
        mapOf("results" to tips.drop((page - 1) * size).take(size), "count" to tips.size)
    },
    "POST advice/add" to { c ->
        c.me()
        val title = c.str("title").trim()
        val content = c.str("content").trim()
        if (title.isEmpty() || title.length > 80 || content.isEmpty() || content.length > 2000) throw ApiError(ErrorCode.UNKNOWN, msg = "A tip needs a title (up to 80 characters) and a text (up to 2000).")
        // The app sends the shown title of the sub-category (a category without sub-categories stands for itself).
        val type = ADVICE_CATEGORIES.flatMap { cat -> (cat["children"] as List<Json>).ifEmpty { listOf(cat) } }.firstOrNull { it["title"] == c.str("type").trim() }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Choose a category for the tip.")
        adviceTips(c).add(mutableMapOf("id" to java.util.UUID.randomUUID().toString(), "userId" to c.userId, "title" to title, "content" to content,
            "categoryId" to type["id"], "likes" to 0, "time" to System.currentTimeMillis()))
        emptyMap<String, Any>()
    },
    "POST wink/customAdd" to { c ->
        val me = c.me()
        val content = customWinkText(c)
        val all = c.store.bag("customWinks") { mutableListOf<Json>() }
        synchronized(all) {
            if (all.count { it["userId"] == c.userId } >= 3) throw ApiError(ErrorCode.UNKNOWN, msg = "You can keep up to 3 customized winks.")
            val wink: Json = mutableMapOf("id" to java.util.UUID.randomUUID().toString(), "userId" to c.userId, "content" to content,
                "status" to if (((me["member"] as? Number)?.toInt() ?: 0) > 0) 1 else 0)
            all.add(0, wink)
            wink.filterKeys { it != "userId" }
        }
    },
    "POST wink/customEdit" to { c ->
        c.me()
        val content = customWinkText(c)
        val wink = c.store.bag("customWinks") { mutableListOf<Json>() }.firstOrNull { it["id"] == c.str("id") && it["userId"] == c.userId }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This wink no longer exists.")
        wink["content"] = content
        emptyMap<String, Any>()
    },
    "POST wink/customDelete" to { c ->
        c.me()
        val all = c.store.bag("customWinks") { mutableListOf<Json>() }
        if (!synchronized(all) { all.removeAll { it["id"] == c.str("id") && it["userId"] == c.userId } }) {
            throw ApiError(ErrorCode.UNKNOWN, msg = "This wink no longer exists.")
        }
        emptyMap<String, Any>()
    },
    "POST user/disableAccount" to { c ->
        val me = checkOwnPassword(c)
        me["status"] = "inactive"
        me["disableReason"] = c.fields["reason"].orEmpty()
        signOutEverywhere(c, me["userId"].toString())
        mapOf("result" to true)
    },
    "POST user/deleteAccount" to { c ->
        val me = checkOwnPassword(c)
        val userId = me["userId"].toString()
        me["deleteReason"] = c.fields["reason"].orEmpty()
        // Gone from the accounts: signing in with it again is refused as an unknown user.
        c.store.users.remove(userId)
        if (c.int("permanently", 0) != 1) deletedAccounts(c)[userId] = me
        signOutEverywhere(c, userId)
        mapOf("result" to true)
    },
    "POST notification/set" to { c ->
        c.me()
        val key = PUSH_TYPES[c.str("type")] ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown notification type: ${c.str("type")}")
        val value = c.int("value")
        if (value != 0 && value != 1) throw ApiError(ErrorCode.UNKNOWN, msg = "Notification value must be 0 or 1.")
        val mine = synchronized(pushSwitches(c)) { pushSwitches(c).getOrPut(c.userId!!) { PUSH_TYPES.values.associateWith { 1 }.toMutableMap() } }
        mine[key] = value
        mapOf("result" to true)
    },
    "POST user/changeEmail" to { c ->
        val me = checkOwnPassword(c)
        val email = c.str("email").trim()
        val sent = c.store.emailCodes[c.str("key")]
        if (sent == null || !sent.first.equals(email, true) || sent.second != c.str("verifyCode")) throw ApiError(ErrorCode.UNKNOWN, msg = "The code is not right.")
        if (c.store.byEmail(email) != null) throw ApiError(ErrorCode.UNKNOWN, msg = "This email address is already used.")
        c.store.emailCodes.remove(c.str("key"))
        me["email"] = email
        mapOf("result" to true)
    },
    "POST user/changePassword" to { c ->
        val me = c.me()
        if (me["password"] != c.str("oldPassword")) throw ApiError(ErrorCode.ERROR_PASSWORD_WRONG)
        val new = c.str("newPassword")
        if (new.length < 6) throw ApiError(ErrorCode.UNKNOWN, msg = "The password must have at least 6 characters.")
        me["password"] = new
        mapOf("result" to true)
    },
    "POST user/resetPasses" to { c ->
        val me = c.me()["userId"].toString()
        val since = if (c.int("all") == 1) 0L else System.currentTimeMillis() / 1000 - c.int("days") * 86_400L
        synchronized(likes(c)) {
            likes(c).removeAll { it["from"] == me && it["kind"] == "pass" && ((it["time"] as? Number)?.toLong() ?: 0L) >= since }
        }
        mapOf("result" to true)
    },
    "GET app/faq" to { c -> c.store.settings["faq"] ?: FAQ },
    // The entry sharing the most words (4+ letters) with the question; none shares one: "".
    "POST app/faqAnswer" to { c ->
        c.me()
        fun words(s: Any?) = s.toString().lowercase().split(Regex("[^a-z]+")).filter { it.length >= 4 }.toSet()
        val asked = words(c.str("question"))
        @Suppress("UNCHECKED_CAST") val faq = (c.store.settings["faq"] as? List<Map<String, Any?>>) ?: FAQ
        val best = faq.maxByOrNull { (words(it["question"]) intersect asked).size }?.takeIf { (words(it["question"]) intersect asked).isNotEmpty() }
        mapOf("answer" to (best?.get("answer") ?: ""))
    },
    "POST user/report" to { c ->
        val me = c.me()["userId"].toString()
        val userId = c.str("userId")
        if (userId == me || c.store.users[userId] == null) throw ApiError(ErrorCode.ERROR_USER_IS_UNAVAILABLE)
        if (c.str("reasonIds").isBlank()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please choose a reason.")
        synchronized(userReports(c)) { userReports(c) += HashMap<String, Any?>(c.fields).apply { put("from", me); put("time", System.currentTimeMillis() / 1000) } }
        if (c.int("block", 0) == 1) c.store.blocks += me to userId
        mapOf("result" to true)
    },
    "GET user/blockedList" to { c ->
        val me = c.me()["userId"].toString()
        page(c.store.blocks.filter { it.first == me }.mapNotNull { c.store.users[it.second] }.map { listUser(c, it) }, c.int("page", 1), 20)
    },
    "GET user/hiddenFromSearchList" to { c ->
        val me = c.me()["userId"].toString()
        page(hiddenFromSearch(c).filter { it.first == me }.mapNotNull { c.store.users[it.second] }.map { listUser(c, it) }, c.int("page", 1), 20)
    },
    "GET chat/hiddenUsers" to { c ->
        val me = c.me()["userId"].toString()
        mapOf("list" to page(hiddenConversations(c).filter { it.first == me }.mapNotNull { c.store.users[it.second] }.map { listUser(c, it) }, c.int("page", 1), 20))
    },
    "POST chat/hideConversation" to { c ->
        val me = c.me()["userId"].toString()
        val other = c.store.users[c.str("userId")] ?: throw ApiError(ErrorCode.ERROR_USER_IS_UNAVAILABLE)
        when (c.int("type")) {
            1 -> hiddenConversations(c) += me to other["userId"].toString()
            2 -> hiddenConversations(c) -= me to other["userId"].toString()
            else -> throw ApiError(ErrorCode.UNKNOWN, msg = "Type must be 1 (hide) or 2 (show).")
        }
        mapOf("result" to true)
    },
    "POST user/confirmPassword" to { c -> checkOwnPassword(c); mapOf("result" to true) },
    "POST user/bindGoogle" to { c ->
        val me = c.me()
        val uid = c.str("googleUid")
        if (c.store.users.values.any { it !== me && it["googleUid"] == uid }) throw ApiError(ErrorCode.UNKNOWN, msg = "This Google account is linked to another member.")
        me["googleUid"] = uid
        me["googleEmail"] = c.fields["googleEmail"].orEmpty()
        mapOf("result" to true)
    },
    "POST user/unbindGoogle" to { c ->
        val me = c.me()
        me.remove("googleUid")
        me.remove("googleEmail")
        mapOf("result" to true)
    },
    "GET user/privateNoteList" to { c ->
        val me = c.me()["userId"].toString()
        val notes = privateNotes(c).entries.filter { it.key.first == me }
            .sortedByDescending { it.value["noteDate"].toString().toLongOrNull() ?: 0L }
            .mapNotNull { (key, note) ->
                val other = c.store.users[key.second] ?: return@mapNotNull null
                val location = (other["location"] as? Map<*, *>).orEmpty()
                mutableMapOf(
                    "userId" to key.second, "username" to other["username"], "avatar" to (other["avatar"] ?: ""),
                    "age" to other["age"], "genderId" to other["gender"], "state" to (location["state"] ?: ""),
                    "location" to location, "note" to note["note"],
                    "created" to (note["noteDate"].toString().toLongOrNull() ?: 0L),
                    "isHideProfile" to ((other["hidden"] as? Number)?.toInt() ?: 0 != 0),
                    "blocked" to if ((me to key.second) in c.store.blocks) 1 else 0,
                    "blockedMe" to if ((key.second to me) in c.store.blocks) 1 else 0,
                )
            }
        page(notes, c.int("page", 1), 20)
    },
    "POST user/deletePrivateNote" to { c ->
        val me = c.me()["userId"].toString()
        mapOf("result" to (privateNotes(c).remove(me to c.str("userId")) != null))
    },
)
