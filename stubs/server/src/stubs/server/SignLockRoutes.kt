package stubs.server

import com.ralrofen.common.net.exception.ErrorCode
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

private val random = SecureRandom()

/** The picture code each session was last shown: session (user or guest id, "" without a token) -> code. */
private fun captchas(s: Store) = s.bag("captchas") { Collections.synchronizedMap(LinkedHashMap<String, String>()) }

/** Messages from people who are not signed in (suspended accounts asking to be restored). */
private fun appeals(s: Store) = s.bag("appeals") { Collections.synchronizedList(mutableListOf<Json>()) }

/** Messages from signed-in members. */
private fun feedback(s: Store) = s.bag("feedback") { Collections.synchronizedList(mutableListOf<Json>()) }

/** Uploaded attachments (kept by upload/file): attachId -> {attachId, url, userId}. */
private fun attachments(s: Store) = s.bag("attachments") { LinkedHashMap<String, Json>() }

private fun session(c: Call): String = c.userId ?: ""

/** 3 x 5 pixel digits, one row a string. */
private val DIGITS = listOf(
    "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
    "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
)

/** The code drawn as a PNG (digits with some noise), as a data URL. */
private fun captchaImage(code: String): String {
    val scale = 5
    val image = BufferedImage(code.length * 5 * scale + 2 * scale, 7 * scale, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color(0xF4, 0xF4, 0xF4)
    g.fillRect(0, 0, image.width, image.height)
    g.color = Color(0xB0, 0xB0, 0xB0)
    repeat(4) { g.drawLine(random.nextInt(image.width), 0, random.nextInt(image.width), image.height) }
    code.forEachIndexed { i, ch ->
        g.color = Color(random.nextInt(120), random.nextInt(120), random.nextInt(120))
        val x0 = scale + i * 5 * scale
        val y0 = scale + random.nextInt(scale) - scale / 2
        DIGITS[ch - '0'].forEachIndexed { p, bit ->
            if (bit == '1') g.fillRect(x0 + (p % 3) * scale, y0 + (p / 3) * scale, scale, scale)
        }
    }
    g.dispose()
    val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
}

/** Routes of this part answered without a session token (to join into the server's open routes). */
internal val SIGN_LOCK_OPEN_ROUTES = setOf("POST user/token", "GET user/captcha", "POST user/feedback", "POST upload/file")

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val SIGN_LOCK_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    // A guest session: its token names no account, so only the open routes answer it.
    "POST user/token" to { c ->
        val token = UUID.randomUUID().toString().replace("-", "")
        c.store.tokens[token] = "guest-" + UUID.randomUUID().toString()
        WithToken(token, mapOf("accessToken" to token))
    },
    "GET user/captcha" to { c ->
        val code = (1..5).map { '0' + random.nextInt(10) }.joinToString("")
        captchas(c.store)[session(c)] = code
        c.store.lastCodes["captcha"] = code
        mapOf("captcha" to captchaImage(code))
    },
    "POST user/feedback" to { c ->
        val member = c.userId?.let { c.store.users[it] }
        if (member == null) {
            // Without an account session the picture code must match; each code is good for one try.
            val code = captchas(c.store).remove(session(c))
            if (code == null || !code.equals(c.fields["code"]?.trim(), ignoreCase = true)) throw ApiError(ErrorCode.ERROR_VERIFY_CODE_WRONG)
        }
        val content = c.fields["content"]?.trim().orEmpty()
        if (content.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Please describe the problem.")
        val files = c.fields["attachId"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { id ->
            attachments(c.store)[id] ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown attachment: $id")
        }
        val email = c.fields["email"]?.trim()?.takeIf { it.isNotEmpty() } ?: member?.get("email")?.toString().orEmpty()
        val account = member ?: c.store.byEmail(email)
        val id = c.store.bag("feedbackSeq") { AtomicLong(0) }.incrementAndGet().toString()
        val message: Json = mutableMapOf(
            "id" to id, "email" to email, "userId" to account?.get("userId"), "accountStatus" to account?.get("status"),
            "username" to c.fields["username"], "subject" to c.fields["subject"].orEmpty(), "content" to content,
            "phone" to c.fields["phone"].orEmpty(), "attachments" to files.map { it["url"] },
            "created" to System.currentTimeMillis() / 1000,
        )
        if (member == null) appeals(c.store) += message else feedback(c.store) += message
        println("[stand-in] ${if (member == null) "appeal" else "feedback"} $id from $email: ${message["subject"]}")
        mapOf("id" to id)
    },
)

/** The picture code last shown to callers without a session token (the stand-in's captcha answer). */
fun StandInServer.lastCaptcha(): String? = captchas(store)[""]

/** The appeals received so far, oldest first. */
fun StandInServer.appeals(): List<Json> = appeals(store).let { synchronized(it) { it.toList() } }
