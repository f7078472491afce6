package stubs.server

import com.ralrofen.common.net.exception.ErrorCode
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID

/** Password-reset mails sent, oldest first: {email, userId, token, sugarWording, time}. */
private fun passwordResets(s: Store) = s.bag("passwordResets") { Collections.synchronizedList(mutableListOf<Json>()) }

/** Routes of this part answered without a session token (to join into the server's open routes). */
internal val SIGN_FORGOT_OPEN_ROUTES = setOf("POST user/forgetPassword", "POST user/twoFactorPhoneCode")

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val SIGN_FORGOT_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST user/forgetPassword" to { c ->
        val email = c.str("email").trim()
        val user = c.store.byEmail(email) ?: throw ApiError(ErrorCode.ERROR_INVALID_USER)
        val token = UUID.randomUUID().toString().replace("-", "")
        passwordResets(c.store) += mutableMapOf(
            "email" to user["email"], "userId" to user["userId"], "token" to token,
            "sugarWording" to (c.fields["sugarWording"] == "1"), "time" to System.currentTimeMillis() / 1000
        )
        println("[stand-in] password reset mail for ${user["email"]}: reset token $token")
        mapOf("result" to true)
    },
    // The code of the two-factor sign-in goes to the account's phone; it is kept with the email
    // codes because signIn checks verifyKey / verifyCode against those.
    "POST user/twoFactorPhoneCode" to { c ->
        val user = checkPassword(c)
        val phone = user["phone"]?.toString().orEmpty()
        if (phone.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "This account has no phone number.")
        val key = UUID.randomUUID().toString()
        val code = "%06d".format(SecureRandom().nextInt(1_000_000))
        c.store.emailCodes[key] = user["email"].toString() to code
        c.store.lastCodes[phone.filter { it.isDigit() }] = code
        println("[stand-in] sign-in verification code texted to +${user["phoneCountry"]} $phone: $code")
        mapOf("key" to key)
    },
)

/** The last password-reset mail sent for [email] (the stand-in has no mail to send it by), or null. */
fun StandInServer.lastPasswordReset(email: String): Json? = passwordResets(store).let { resets ->
    synchronized(resets) { resets.lastOrNull { (it["email"] as? String).equals(email, ignoreCase = true) } }
}
