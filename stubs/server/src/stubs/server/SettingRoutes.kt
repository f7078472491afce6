package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/** Accounts deleted through the settings: userId -> the account as it was. */
internal fun deletedAccounts(c: Call) = c.store.bag("deletedAccounts") { java.util.concurrent.ConcurrentHashMap<String, Json>() }

/** The push switches of each user (the same bag "GET notification/status" answers from). */
private fun pushSwitches(c: Call) = c.store.bag("notificationSwitches") { HashMap<String, MutableMap<String, Int>>() }

/** The switch each type the app sends to "POST notification/set" turns. */
private val PUSH_TYPES = mapOf("message" to "new_message", "match" to "new_match", "wink" to "new_wink", "view" to "new_view",
    "moment_like" to "new_moment_like", "moment_comment" to "new_moment_comment", "blog_like" to "new_blog_like",
    "blog_comment" to "new_blog_comment", "new_photo_request" to "new_photo_request", "request_photo" to "new_private_photo_request",
    "share_photo" to "new_share_private_photo_to_me", "profile_like" to "new_profile_like", "profile_comment" to "new_profile_comment",
    "team_channel_message" to "new_team_channel_message", "drift" to "drift", "connection" to "connection", "activity" to "activity")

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
