/*
 * Stand-in API server: a real HTTP server (okhttp3 mockwebserver) on this machine that answers the
 * app's ApiService (com.ralrofen.common.net) in place of the product's remote API host. It keeps
 * an in-memory store (accounts, profiles, tokens, blocks, matches, notifications, settings) loaded
 * from stubs/server/seed.json and answers every call from that store, in the same
 * {"code","msg","data"} envelope and with the same error codes (ErrorCode) the app reads.
 * Requests carry the session token in the "accessToken" header; sign-in answers hand a new one out
 * in the same header. A missing or unknown token gets HTTP 401.
 * One table, ROUTES, maps "METHOD path" to its operation.
 * Run standalone: main(arrayOf("8099")) (port, optional seed path); in tests: StandInServer.start(port).
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.TokenInterceptor
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

typealias Json = MutableMap<String, Any?>

/** A refusal: answered as {"code": code, "msg": msg, "data": data}. */
class ApiError(val error: ErrorCode, val data: Any? = null, msg: String? = null) : Exception(msg ?: error.message)

/** One request as the operations see it: caller, query + form fields. */
class Call(val store: Store, val fields: Map<String, String>, private val token: String?) {
    val userId: String? get() = token?.let { store.tokens[it] }
    fun me(): Json = store.users[userId] ?: throw Unauthorized()
    fun str(name: String): String = fields[name] ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Missing field: $name")
    fun int(name: String, default: Int? = null): Int = fields[name]?.toIntOrNull() ?: default ?: str(name).toInt()
}

class Unauthorized : Exception()

/** The in-memory store, filled from the seed file. */
class Store(seed: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    private fun list(v: Any?) = (v as? List<Map<String, Any?>>).orEmpty().map { it.toMutableMap() }

    val users = ConcurrentHashMap<String, Json>()                 // userId -> account + profile
    val tokens = ConcurrentHashMap<String, String>()              // token -> userId
    val blocks = ConcurrentHashMap.newKeySet<Pair<String, String>>()   // (blocker, blocked)
    val matches = ConcurrentHashMap.newKeySet<Pair<String, String>>()  // (a, b), both ways
    val views = mutableListOf<Pair<String, String>>()              // (viewer, viewed)
    val emailCodes = ConcurrentHashMap<String, Pair<String, String>>() // key -> (email, code)
    val lastCodes = ConcurrentHashMap<String, String>()           // phone number (digits) or email -> last code sent there; "captcha" -> the last picture code shown
    val notifications = ConcurrentHashMap<String, MutableList<Json>>()
    val settings: Json = (seed["app"] as? Map<String, Any?>).orEmpty().toMutableMap()
    /** The team's channel (user id 1, seed "teamChannel"): a conversation of every user, no account. */
    val teamChannel: Json? = (seed["teamChannel"] as? Map<String, Any?>)?.toMutableMap()
    val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** The seed file's own top-level entries, for areas that keep more than the above. */
    val seedData: Map<String, Any?> = seed
    private val bags = ConcurrentHashMap<String, Any>()

    /** An area's own collection, made on first use (e.g. bag("winks") { mutableListOf<Json>() }). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> bag(name: String, make: () -> T): T = bags.getOrPut(name, make) as T

    init {
        list(seed["users"]).forEach { users[it["userId"].toString()] = it }
        @Suppress("UNCHECKED_CAST")
        (seed["matches"] as? List<List<String>>).orEmpty().forEach { matches += it[0] to it[1]; matches += it[1] to it[0] }
        list(seed["notifications"]).forEach { notifications.getOrPut(it["userId"].toString()) { mutableListOf() } += it }
        // The seed's topic rooms, their members a set as in the rooms made later (CommonViewRoutes).
        bag("topicRooms") { list(seed["topicRooms"]).onEach { r -> r["members"] = (r["members"] as? List<*>).orEmpty().map { it.toString() }.toMutableSet() }.toMutableList() }
    }

    /** A user, or the team channel under its user id. */
    fun userOrTeam(userId: String): Json? = users[userId] ?: teamChannel?.takeIf { it["userId"] == userId }

    fun byEmail(email: String) = users.values.firstOrNull { (it["email"] as? String).equals(email, ignoreCase = true) }

    /** The profile as the app sees it: everything but the password and server-only keys; the birthday, kept as sent (yyyy-MM-dd), in Unix seconds. */
    fun profile(user: Json): Json = user.filterKeys { it !in PRIVATE_KEYS }.toMutableMap().also { p ->
        // Every member's question summary (specificQuestion/save keeps it), pride month entry (the badge below once chosen;
        // its page counts as offered once, so it opens from the Me tab's entry rather than by itself),
        // account state (1 active) and whether a main photo is missing.
        p["myQuestion"] = user["myQuestion"] ?: mapOf("question" to "", "questionCount" to 0)
        p["lgbtMonth"] = mapOf("gotPrideBadge" to 0, "lastPrideBadgePopupTime" to 1)
        p["status"] = if (user["status"] == "active") 1 else 0
        p["noMainPhoto"] = if ((user["photos"] as? List<*>).orEmpty().any { (it as? Map<*, *>)?.get("avatar") == true }) 0 else 1
        // Noon UTC, so the day reads the same in every time zone.
        (p["birthday"] as? String)?.let { b -> runCatching { LocalDate.parse(b) }.getOrNull() }?.let { p["birthday"] = it.atTime(12, 0).toEpochSecond(ZoneOffset.UTC).toString() }
        // The pride badge as the pride-month page stores it (user/updateProfile).
        user["gotPrideBadge"]?.let { p["lgbtMonth"] = mapOf("gotPrideBadge" to it, "lastPrideBadgePopupTime" to (user["lastPrideBadgePopupTime"] ?: 0)) }
        // The volunteer-work story is always sent, empty when none was written (user/updateMoreInfo).
        p.putIfAbsent("storyOfCharity", mapOf("content" to "", "attachments" to emptyList<Any>()))
        p["privateAlbumCnt"] = (user["privateAlbum"] as? List<*>)?.size ?: 0
        // The fun questions answered (question/answer keeps them as funAnswers; a skipped one is "").
        (user["funAnswers"] as? Map<*, *>)?.count { it.value != "" }?.takeIf { it > 0 }?.let { n -> p["funQuestionAnswer"] = mapOf("answeredCount" to n); p["question"] = mapOf("answeredCount" to n) }
    }

    fun issueToken(userId: String): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = userId }

    fun sign(userId: String, what: String): String = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret, algorithm)); doFinal("$what:$userId".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        val PRIVATE_KEYS = setOf("password", "status", "twoFactor", "popups", "promos", "identifyKey", "suspendKind", "suspendKey")
    }
}

/** Answer of an operation that also hands out a session token. */
class WithToken(val token: String, val data: Any)

internal fun signedIn(c: Call, user: Json): WithToken {
    if (user["status"] == "inactive") throw ApiError(ErrorCode.ERROR_USER_INACTIVE)
    if (user["status"] == "suspended" && user["suspendKind"] == "verify") {
        // Suspended until the member verifies: the kind (1008), the key verify/id takes from them signed out, and a gesture to copy.
        val gesture = picture(c.store, "gesture-${GESTURES.random().also { user["verifyGesture"] = it }}.png")
        throw ApiError(ErrorCode.ERROR_ACCOUNT_SUSPENDED, mapOf("errCode" to ErrorCode.ERROR_ACCOUNT_SUSPENDED_VERIFY.code,
            "key" to UUID.randomUUID().toString().also { user["suspendKey"] = it }, "gesturePic" to gesture, "gestureHorizontalPic" to gesture, "gestureVerticalPic" to gesture))
    }
    if (user["status"] == "suspended") throw ApiError(ErrorCode.ERROR_ACCOUNT_SUSPENDED, mapOf("errCode" to ErrorCode.ERROR_ACCOUNT_SUSPENDED.code))
    val id = user["userId"].toString()
    return WithToken(c.store.issueToken(id), c.store.profile(user))
}

internal fun checkPassword(c: Call): Json {
    val user = c.store.byEmail(c.str("email").trim()) ?: throw ApiError(ErrorCode.ERROR_INVALID_USER)
    if (user["password"] != c.str("password")) throw ApiError(ErrorCode.ERROR_PASSWORD_WRONG)
    return user
}

/** Another user as seen by the caller, or the reason it can't be seen. */
internal fun otherUser(c: Call, userId: String): Json {
    val me = c.userId!!
    val other = c.store.userOrTeam(userId)
    if (other == null || other["status"] == "inactive") throw ApiError(ErrorCode.ERROR_USER_IS_UNAVAILABLE)
    if (userId != me) {
        if ((userId to me) in c.store.blocks) throw ApiError(ErrorCode.ERROR_BLOCKED_YOU)
        if ((me to userId) in c.store.blocks) throw ApiError(ErrorCode.ERROR_YOU_BLOCKED)
        if ((other["hidden"] as? Number)?.toInt() ?: 0 != 0) throw ApiError(ErrorCode.ERROR_USER_HIDDEN)
    }
    return other
}

internal fun listUser(c: Call, u: Json): Json = c.store.profile(u).filterKeys {
    it in setOf("userId", "username", "avatar", "age", "gender", "location", "headline", "verified", "member", "hidden", "lgbtMonth")
}.toMutableMap()

internal fun <T> page(items: List<T>, page: Int, size: Int): List<T> = items.drop(((page - 1).coerceAtLeast(0)) * size).take(size)

internal fun number(v: String): Any = v.toLongOrNull() ?: v.toDoubleOrNull() ?: v

private val PRIVACY_FIELDS = mapOf("hidden_all" to "hidden", "hidden_gender" to "hiddenGender")

/** The one table, "METHOD path" -> operation, made of one part an area. Operations return the answer's data. */
val ROUTES: Map<String, (Call) -> Any?> by lazy { CORE_ROUTES + MAIN_ROUTES + WINK_ROUTES + PHOTO_ROUTES + COMMON_DIALOG_ROUTES + TAB_ROUTES + TAB_ME_ROUTES + COMMON_VIEW_ROUTES +
    DISCOVER_ROUTES + SPARK_ROUTES + CONTACT_ROUTES + APP_CENTER_ROUTES + MOMENT_ROUTES + MESSAGE_ROUTES + CHAT_ROOM_ROUTES + SIGN_REG_ROUTES + SIGN_PHONE_ROUTES + SIGN_FORGOT_ROUTES + SIGN_LOCK_ROUTES + BLOG_ROUTES + PROFILE_ROUTES + SETTING_ROUTES + CHAT_THEME_ROUTES +
    USER_EDIT_ROUTES + USER_PHOTO_ROUTES + USER_MORE_ROUTES + PAYMENT_ROUTES + NOTIFICATION_ROUTES + CENTER_MODULE_ROUTES + APP_CENTER_MORE_ROUTES + COMPANION_ROUTES +
    AUTO_MESSAGE_ROUTES }

private val CORE_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST user/signIn" to { c ->
        val user = checkPassword(c)
        if (user["passwordExpired"] == true) throw ApiError(ErrorCode.ERROR_PASSWORD_EXPIRED)
        if (user["twoFactor"] == true) {
            val entry = c.fields["verifyKey"]?.let { c.store.emailCodes[it] }
            if (entry == null || entry.first != user["email"] || entry.second != c.fields["verifyCode"]) {
                val key = UUID.randomUUID().toString()
                val code = "%06d".format(SecureRandom().nextInt(1_000_000))
                c.store.emailCodes[key] = user["email"].toString() to code
                c.store.lastCodes[user["email"].toString().lowercase()] = code
                println("[stand-in] email code for ${user["email"]}: $code")
                throw ApiError(ErrorCode.ERROR_NEED_VERIFY_TWO_FACTOR_CODE, mapOf("twoFactorKey" to key, "phone" to user["phone"], "phoneCountry" to user["phoneCountry"]))
            }
            c.store.emailCodes.remove(c.fields["verifyKey"])
        }
        signedIn(c, user)
    },
    "POST user/loginWithGoogle" to { c ->
        val user = c.store.users.values.firstOrNull { it["googleUid"] == c.str("uid") } ?: throw ApiError(ErrorCode.ERROR_INVALID_USER)
        if (c.str("idToken").isEmpty()) throw ApiError(ErrorCode.ERROR_INVALID_USER)
        if (user["status"] == "inactive" && c.int("forceLogin", 0) == 1) user["status"] = "active"
        signedIn(c, user)
    },
    "POST user/enableAccount" to { c -> signedIn(c, checkPassword(c).also { it["status"] = "active" }) },
    "POST user/emailVerifyCode" to { c ->
        val email = c.str("email").trim()
        val key = UUID.randomUUID().toString()
        val code = "%06d".format(SecureRandom().nextInt(1_000_000))
        c.store.emailCodes[key] = email to code
        c.store.lastCodes[email.lowercase()] = code
        println("[stand-in] email code for $email: $code")
        mapOf("key" to key)
    },
    "GET user/checkFromDeveloped" to { c -> mapOf("result" to (c.store.settings["notRightCountry"] == true)) },
    "POST user/signOut" to { c -> c.me(); c.store.tokens.values.removeAll { it == c.userId }; mapOf("result" to true) },
    "GET user/identifyKey" to { c -> mapOf("key" to c.me().getOrPut("identifyKey") { UUID.randomUUID().toString() }) },
    "GET user/profile" to { c ->
        c.me()
        val other = otherUser(c, c.str("userId"))
        if (c.int("countView", 1) == 1 && other["userId"] != c.userId) synchronized(c.store.views) { c.store.views += c.userId!! to other["userId"].toString() }
        c.store.profile(other).apply { if (other["userId"] != c.userId) putAll(profileExtras(c, other["userId"].toString())); putAll(postCounts(c, other["userId"].toString())) }
    },
    "POST user/updateProfile" to { c ->
        val me = c.me()
        val age = c.fields["user[birthday]"]?.let { b -> runCatching { Period.between(LocalDate.parse(b), LocalDate.now()).years }.getOrElse { throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown birthday.") } }
        c.fields.forEach { (k, v) -> Regex("""user\[(\w+)]""").matchEntire(k)?.let { me[it.groupValues[1]] = number(v) } }
        age?.let { me["age"] = it }
        // The age range I look for is kept as the profile's matchAge (as at sign-up).
        c.fields["user[matchAgeMin]"]?.let { me["matchAge"] = mapOf("min" to number(it), "max" to number(c.str("user[matchAgeMax]"))) }
        me.remove("forceUpdate")
        c.store.profile(me)
    },
    "POST user/setProfilePrivacy" to { c ->
        val me = c.me()
        when (val privacy = c.str("privacy")) {
            "reset" -> PRIVACY_FIELDS.values.forEach { me[it] = 0 }
            else -> me[PRIVACY_FIELDS[privacy] ?: privacy.split('_').mapIndexed { i, s -> if (i == 0) s else s.replaceFirstChar(Char::uppercase) }.joinToString("")] = number(c.str("value"))
        }
        mapOf("result" to true)
    },
    "POST user/unblock" to { c -> c.me(); mapOf("result" to c.store.blocks.remove(c.userId!! to c.str("userId"))) },
    "GET match/list" to { c ->
        c.me()
        // with the matches that ran out (none among the new ones, type 1), drawn as expired (matchedExpiredTime: when, in seconds)
        val expired = expiredMatches(c).filter { it.first == c.userId && c.int("type", 0) != 1 }.map { it.second }
        val matched = (c.store.matches.filter { it.first == c.userId }.map { it.second } + expired).mapNotNull { c.store.users[it] }
            .filter { (it["userId"] to c.userId) !in c.store.blocks && (c.userId to it["userId"]) !in c.store.blocks }
        page(matched.map { u -> listUser(c, u).apply { if (u["userId"] in expired) { put("matchedExpired", 1); put("matchedExpiredTime", expiredMatchTime(c, u["userId"].toString())) } } },
            c.int("page", 1), c.int("pageSize", 20))
    },
    "GET app/version" to { c -> mapOf("version" to (c.store.settings["version"] ?: "1.0.0"), "forceUpdate" to 0) },
    "GET app/ppsa" to { c -> c.me(); mapOf("id" to (c.store.settings["ppsaId"] ?: 1)) },
    "GET app/popupStatus" to { c ->
        @Suppress("UNCHECKED_CAST") val popups = c.me().getOrPut("popups") { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
        val type = c.str("type")
        mapOf("type" to type.toInt(), "status" to ((popups[type] as? Number)?.toInt() ?: 0))
    },
    "POST app/popupStatus" to { c ->
        @Suppress("UNCHECKED_CAST") val popups = c.me().getOrPut("popups") { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
        popups[c.str("type")] = c.int("status")
        mapOf("type" to c.int("type"), "status" to c.int("status"))
    },
    // An event runs for everyone, or for the members its "userIds" names.
    "GET app/festivalEvent" to { c ->
        (c.store.settings["festival"] as? Map<*, *>)?.takeIf { (it["userIds"] as? List<*>)?.contains(c.userId) != false }?.filterKeys { it != "userIds" }
            ?: mapOf("status" to false, "eventId" to "")
    },
    "GET notification/list" to { c -> c.me(); page(c.store.notifications[c.userId].orEmpty(), c.int("offset", 1), 20) },
    "GET wink/countToday" to { c ->
        c.me()
        mapOf("count" to ((c.store.settings["winksPerDay"] as? Number)?.toInt() ?: 0))
    },
    "GET discover/filter" to { c -> c.me()["filter"] ?: mapOf("matchGender" to c.me()["matchGender"], "matchAge" to c.me()["matchAge"]) },
    "GET discover/newFilter" to { c -> c.me()["filter"] ?: mapOf("matchGender" to c.me()["matchGender"], "matchAge" to c.me()["matchAge"]) },
    "GET payment/plan" to { c -> c.me(); c.store.settings["paymentPlan"] ?: emptyMap<String, Any>() },
    "POST payment/openPromo" to { c ->
        @Suppress("UNCHECKED_CAST") val promos = c.me().getOrPut("promos") { mutableListOf<Any?>() } as MutableList<Any?>
        promos += c.int("promoId")
        mapOf("result" to true)
    },
    "GET video/trtcSign" to { c -> c.me(); mapOf("tlsSig" to c.store.sign(c.userId!!, "trtc")) },
    "GET video/agoraToken" to { c -> c.me(); mapOf("token" to c.store.sign(c.userId!!, "agora")) },
)

/** Routes answered without a session token. */
private val OPEN_ROUTES: Set<String> by lazy {
    setOf("POST user/signIn", "POST user/loginWithGoogle", "POST user/enableAccount",
    "POST user/emailVerifyCode", "GET user/checkFromDeveloped", "GET app/version", "GET app/festivalEvent",
    // Sign-up: the account (and its token) exists only after user/register; the avatar is uploaded before.
    "POST user/checkEmail", "POST user/checkUsername", "POST user/register", "POST upload/file",
    // A member suspended until verified sends the ID photo signed out, with the key of the suspension.
    "POST verify/id") +
        SIGN_FORGOT_OPEN_ROUTES + SIGN_PHONE_OPEN_ROUTES + SIGN_LOCK_OPEN_ROUTES
}

/** The address of the stand-in's placeholder picture [name] (stubs/server/img), once the server runs. */
internal fun picture(store: Store, name: String): String = store.bag("pictureBase") { "" } + "img/" + name

/** Uploaded files by name, served at files/<name> as the placeholder pictures are at img/. */
internal fun uploadedFiles(store: Store) = store.bag("files") { ConcurrentHashMap<String, ByteArray>() }

/** The address an uploaded file [name] is (or, once sent, will be) served at. */
internal fun fileUrl(store: Store, name: String): String = store.bag("pictureBase") { "" } + "files/" + name

/** What the stand-in serves at [address] (a placeholder picture at img/, an upload at files/), else null. */
internal fun servedFile(store: Store, address: String): ByteArray? {
    val path = address.removePrefix(store.bag("pictureBase") { "" }).takeIf { it != address } ?: return null
    return if (path.startsWith("img/")) File(store.bag("pictureDir") { File("") }, path.removePrefix("img/")).takeIf { it.isFile }?.readBytes()
    else if (path.startsWith("files/")) uploadedFiles(store)[path.removePrefix("files/")] else null
}

class StandInServer private constructor(val store: Store, private val pictures: File) {
    private val server = MockWebServer()
    private val gson: Gson = GsonBuilder().serializeNulls().create()

    val url: String get() = server.url("/").toString()

    private fun envelope(code: Int, msg: String, data: Any?) = MockResponse()
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data)))

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val key = "${request.method} ${url.encodedPath.trim('/')}"
        if (key == "GET ws") return chatSocketAnswer(store, url.queryParameter("token"))
        // The placeholder pictures (plain PNG files) and clip, open like any picture address.
        if (key.startsWith("GET img/")) return File(pictures, url.pathSegments.last()).takeIf { it.isFile }
            ?.let { MockResponse().setHeader("Content-Type", java.net.URLConnection.guessContentTypeFromName(it.name) ?: "image/png").setBody(okio.Buffer().write(it.readBytes())) } ?: MockResponse().setResponseCode(404)
        if (key.startsWith("GET files/")) return uploadedFiles(store)[url.pathSegments.last()]
            ?.let { MockResponse().setHeader("Content-Type", java.net.URLConnection.guessContentTypeFromName(url.pathSegments.last()) ?: "application/octet-stream").setBody(okio.Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
        if (request.method == "PUT" && key.startsWith("PUT s3/")) return s3Put(store, url, request.body.readByteArray())
        val route = ROUTES[key] ?: return MockResponse().setResponseCode(404)
        val fields = LinkedHashMap<String, String>()
        url.queryParameterNames.forEach { n -> url.queryParameter(n)?.let { fields[n] = it } }
        val contentType = request.getHeader("Content-Type").orEmpty()
        if (contentType.startsWith("multipart/")) {
            // Text parts become fields; the n-th file part named "x" is kept and becomes field "x[n]" = the address it is served at.
            val files = HashMap<String, Int>()
            MultipartReader(request.body, contentType.substringAfter("boundary=").trim('"')).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                    val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    if (fileName == null) {
                        fields[name] = part.body.readUtf8()
                    } else {
                        val n = files.getOrDefault(name, 0).also { files[name] = it + 1 }
                        val stored = UUID.randomUUID().toString().replace("-", "") + "." + fileName.substringAfterLast('.', "bin")
                        uploadedFiles(store)[stored] = part.body.readByteArray()
                        fields["$name[$n]"] = fileUrl(store, stored)
                    }
                }
            }
        } else {
            request.body.readUtf8().split('&').filter { it.contains('=') }.forEach {
                val (k, v) = it.split('=', limit = 2)
                val name = URLDecoder.decode(k, "UTF-8")
                val value = URLDecoder.decode(v, "UTF-8")
                // A list field ("ids[]=a&ids[]=b") arrives as one field of comma-joined values.
                fields[name] = if (name.endsWith("[]")) fields[name]?.let { "$it,$value" } ?: value else value
            }
        }
        val token = request.getHeader(TokenInterceptor.HEADER)
        val call = Call(store, fields, token)
        if (key !in OPEN_ROUTES && call.userId == null) return MockResponse().setResponseCode(401)
        return try {
            when (val data = synchronized(store) { route(call) }) {
                is WithToken -> envelope(ErrorCode.SUCCESS.code, "success", data.data).setHeader(TokenInterceptor.HEADER, data.token)
                else -> envelope(ErrorCode.SUCCESS.code, "success", data)
            }
        } catch (e: ApiError) {
            envelope(e.error.code, e.message ?: e.error.message, e.data)
        } catch (e: Unauthorized) {
            MockResponse().setResponseCode(401)
        }
    }

    private fun start(port: Int): StandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(port)
        store.bag("s3Base") { server.url("/s3/").toString() }
        // The seed names its pictures by their place here (img/...): whole addresses now that the port is known.
        store.bag("pictureBase") { server.url("/").toString() }
        store.bag("pictureDir") { pictures }
        fun place(m: MutableMap<String, Any?>, key: String) = (m[key] as? String)?.takeIf { it.startsWith("img/") }?.let { m[key] = picture(store, it.removePrefix("img/")) }
        @Suppress("UNCHECKED_CAST")
        (store.users.values + listOfNotNull(store.teamChannel)).forEach { u ->
            listOf("avatar", "verifiedIncomeAttach", "verifiedAdvancedAttach").forEach { place(u, it) }
            listOf("photos", "privateAlbum", "insPhotos").forEach { k -> (u[k] as? List<Json>)?.forEach { place(it, "url") } }
            (u["profileVideo"] as? List<Json>)?.forEach { v -> listOf("url", "mediaFileUrl", "coverUrl", "mediaThumbnailFileUrl").forEach { place(v, it) } }
        }
        @Suppress("UNCHECKED_CAST")
        listOf("chatBackgrounds", "tenorGifs").forEach { k -> (store.seedData[k] as? List<Json>)?.forEach { place(it, "url") } }
        return this
    }

    fun stop() = server.shutdown()

    /** The last email code handed out for [email] (the stand-in has no mail to send it by). */
    fun lastEmailCode(email: String): String? = store.emailCodes.values.lastOrNull { it.first.equals(email, true) }?.second

    companion object {
        const val DEFAULT_PORT = 8099

        /** stubs/server/seed.json, found from the working directory or the module root. */
        fun defaultSeed(): File = listOf("stubs/server/seed.json", "../stubs/server/seed.json", "seed.json")
            .map(::File).firstOrNull { it.isFile } ?: File("stubs/server/seed.json")

        fun loadSeed(file: File): Map<String, Any?> =
            GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                .fromJson(file.readText(), object : TypeToken<Map<String, Any?>>() {}.type)

        fun start(port: Int = DEFAULT_PORT, seed: File = defaultSeed()): StandInServer =
            StandInServer(Store(loadSeed(seed)), File(seed.absoluteFile.parentFile, "img")).start(port)
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: StandInServer.DEFAULT_PORT
    val server = StandInServer.start(port, args.getOrNull(1)?.let(::File) ?: StandInServer.defaultSeed())
    println("[stand-in] API server on ${server.url}")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
