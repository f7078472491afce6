package stubs.server

import com.ralrofen.common.net.exception.ErrorCode
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeParseException

private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
private const val MIN_PASSWORD = 6

/** Uploaded attachments: attachId -> {attachId, url, userId (uploader, "" before sign-up)}. */
private fun attachments(c: Call) = c.store.bag("attachments") { LinkedHashMap<String, Json>() }

private fun nextAttachId(c: Call): String = (c.store.bag("attachSeq") { java.util.concurrent.atomic.AtomicLong(5000) }.incrementAndGet()).toString()

/**
 * One attachment for each file part of the multipart form (parts named "file", which the server
 * keeps and hands over as fields "file[0]", "file[1]", ... = their addresses), or for the address in "url" when isUrl = 1.
 */
private fun upload(c: Call): List<Json> {
    val sources = if (c.fields["isUrl"] == "1") listOf(c.str("url"))
    else c.fields.keys.filter { it.startsWith("file[") }.sorted().map { c.fields[it].orEmpty() }
    if (sources.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "No file was sent.")
    return sources.map { source ->
        val id = nextAttachId(c)
        mutableMapOf<String, Any?>("id" to id, "attachId" to id, "url" to source, "userId" to (c.userId ?: "")).also { attachments(c)[id] = it }
    }
}

private fun emailFree(c: Call, email: String) {
    if (!EMAIL.matches(email)) throw ApiError(ErrorCode.UNKNOWN, msg = "Please enter a valid email address.")
    if (c.store.byEmail(email) != null) throw ApiError(ErrorCode.ERROR_EMAIL_EXISTS)
}

private fun usernameFree(c: Call, username: String) {
    if (username.length < 3) throw ApiError(ErrorCode.UNKNOWN, msg = "The username is too short.")
    if (c.store.users.values.any { (it["username"] as? String).equals(username, ignoreCase = true) }) {
        throw ApiError(ErrorCode.UNKNOWN, msg = "This username is already taken.")
    }
}

private fun notRightCountry(c: Call) {
    if (c.store.settings["notRightCountry"] == true) throw ApiError(ErrorCode.ERROR_USER_IS_NOT_RIGHT_COUNTRY)
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val SIGN_REG_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST user/checkEmail" to { c ->
        notRightCountry(c)
        emailFree(c, c.str("email").trim())
        mapOf("result" to true)
    },
    "POST user/checkUsername" to { c ->
        usernameFree(c, c.str("username").trim())
        mapOf("result" to true)
    },
    "POST user/register" to { c ->
        notRightCountry(c)
        val form = c.fields.mapNotNull { (k, v) -> Regex("""user\[(\w+)]""").matchEntire(k)?.let { it.groupValues[1] to v } }.toMap()
        fun need(key: String) = form[key]?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Missing field: user[$key]")
        val email = need("email")
        val username = need("username")
        val password = form["password"].orEmpty()
        emailFree(c, email)
        usernameFree(c, username)
        if (password.length < MIN_PASSWORD) throw ApiError(ErrorCode.UNKNOWN, msg = "The password is too short.")
        val gender = need("gender").toIntOrNull() ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown gender.")
        // Without an answer, the screen's own proposal: the other of man (1) and woman (2).
        val matchGender = form["matchGender"]?.toLongOrNull() ?: when (gender) { 1 -> 2L; 2 -> 1L; else -> 0L }
        val birthday = form["birthday"].orEmpty()
        val age = try {
            if (birthday.isEmpty()) null else Period.between(LocalDate.parse(birthday), LocalDate.now()).years
        } catch (e: DateTimeParseException) {
            throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown birthday.")
        }
        if (age != null && age < 18) throw ApiError(ErrorCode.UNKNOWN, msg = "Members must be 18 or older.")
        form["googleUid"]?.let { uid -> if (c.store.users.values.any { it["googleUid"] == uid }) throw ApiError(ErrorCode.ERROR_EMAIL_EXISTS) }

        val userId = ((c.store.users.keys.mapNotNull { it.toLongOrNull() }.maxOrNull() ?: 1000L) + 1).toString()
        val user: Json = mutableMapOf("userId" to userId, "status" to "active", "created" to System.currentTimeMillis() / 1000)
        // Every other answer is kept as the profile field it names, as updateProfile does.
        form.filterKeys { it !in setOf("password", "matchAgeMin", "matchAgeMax", "avatar", "afJson", "afInvitationCode") }
            .forEach { (k, v) -> user[k] = number(v) }
        user["email"] = email
        user["username"] = username
        user["password"] = password
        user["gender"] = gender
        user["matchGender"] = matchGender
        user["birthday"] = birthday
        user["age"] = age ?: 0
        user["matchAge"] = mapOf("min" to (form["matchAgeMin"]?.toIntOrNull() ?: 18), "max" to (form["matchAgeMax"]?.toIntOrNull() ?: 80))
        user["location"] = mapOf("country" to form["country"].orEmpty(), "state" to form["state"].orEmpty(), "city" to form["city"].orEmpty())
        user["emailVerified"] = 0
        user["photos"] = mutableListOf<Json>()
        form["avatar"]?.let { attachments(c)[it] }?.let { photo ->
            photo["userId"] = userId
            user["avatar"] = photo["url"]
            @Suppress("UNCHECKED_CAST")
            (user["photos"] as MutableList<Json>) += mutableMapOf("id" to photo["attachId"], "attachId" to photo["attachId"],
                "url" to photo["url"], "userId" to userId, "type" to 1001, "avatar" to true, "status" to 1)
        }
        form["afInvitationCode"]?.let { user["invitationCode"] = it }
        c.store.users[userId] = user
        signedIn(c, user)
    },
    "POST upload/file" to { c -> upload(c) },
    "POST photo/upload" to { c ->
        val me = c.me()
        val photoType = c.fields["photoType"]
        // The album the photo goes to (1 public, 2 private, 3/5/9 luxury, 12 pet; 15 a custom album, filled by photo/customAlbum/add).
        val album = when (photoType) { "2" -> "privateAlbum"; "3", "5", "9" -> "luxuryAlbum"; "12" -> "petAlbum"; "15" -> "customUploads"; else -> "photos" }
        @Suppress("UNCHECKED_CAST")
        val photos = me.getOrPut(album) { mutableListOf<Json>() } as MutableList<Json>
        val type = when (photoType) { "2" -> 1002; "3", "5", "9" -> 1003; "12", "15" -> 1007; else -> 1001 }
        val uploaded = upload(c).map { file ->
            mutableMapOf<String, Any?>("id" to file["attachId"], "attachId" to file["attachId"], "url" to file["url"],
                "userId" to c.userId, "type" to type, "about" to c.fields["about"].orEmpty(), "status" to 1,
                "avatar" to (album == "photos" && photos.isEmpty())).also {
                photos += it
                if (album == "photos" && (me["avatar"] as? String).isNullOrEmpty()) me["avatar"] = file["url"]
            }
        }
        // Told in our chat: who invited me to post photos, of a public photo (14); who may see my private album, of a private one (15).
        @Suppress("UNCHECKED_CAST")
        when (album) {
            "photos" -> (me["photoRequestedBy"] as? List<String>).orEmpty().forEach { keepChatMessage(c.store, c.userId!!, it, 14, "[New public photo]") }
            "privateAlbum" -> albumAccess(c).filter { (k, v) -> k.first == c.userId && v == 1 }.keys
                .forEach { keepChatMessage(c.store, c.userId!!, it.second, 15, "[New private photo]") }
        }
        uploaded
    },
)
