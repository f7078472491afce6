package stubs.server

import com.ralrofen.common.net.exception.ErrorCode
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID

/** Sign-in codes texted (or called) to a phone, oldest first: key -> (phoneCountry, phone, code). */
private fun signInPhoneCodes(s: Store) =
    s.bag("signInPhoneCodes") { Collections.synchronizedMap(LinkedHashMap<String, Triple<String, String, String>>()) }

/** The country code and number of the request, as phoneCountry / phone are kept on a user. */
private fun phoneOf(c: Call): Pair<String, String> =
    c.str("phoneCountry").trim().removePrefix("+") to c.str("phone").filter { it.isDigit() }

/** The account whose phone is the request's, or a refusal. */
private fun phoneOwner(c: Call, country: String, phone: String): Json =
    c.store.users.values.firstOrNull {
        phone.isNotEmpty() && it["phone"]?.toString() == phone && it["phoneCountry"]?.toString()?.removePrefix("+") == country
    } ?: throw ApiError(ErrorCode.ERROR_INVALID_USER, msg = "No account was found for this phone number.")

/** Routes of this part answered without a session token (to join into the server's open routes). */
internal val SIGN_PHONE_OPEN_ROUTES = setOf("POST user/phoneCodeNoLogin", "POST user/phoneSignIn")

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val SIGN_PHONE_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST user/phoneCodeNoLogin" to { c ->
        val (country, phone) = phoneOf(c)
        phoneOwner(c, country, phone)
        val key = UUID.randomUUID().toString()
        val code = "%06d".format(SecureRandom().nextInt(1_000_000))
        signInPhoneCodes(c.store)[key] = Triple(country, phone, code)
        c.store.lastCodes[phone] = code
        val by = if (c.int("sendType", 1) == 2) "call" else "text"
        println("[stand-in] sign-in phone code ($by) for +$country $phone: $code")
        mapOf("key" to key)
    },
    "POST user/phoneSignIn" to { c ->
        val (country, phone) = phoneOf(c)
        val user = phoneOwner(c, country, phone)
        val key = c.str("verifyKey")
        if (signInPhoneCodes(c.store)[key] != Triple(country, phone, c.str("verifyCode").trim())) {
            throw ApiError(ErrorCode.ERROR_VERIFY_CODE_WRONG)
        }
        signInPhoneCodes(c.store).remove(key)
        signedIn(c, user)
    },
)

/** The last sign-in code handed out for the phone (the stand-in has no SMS to send it by). */
fun StandInServer.lastPhoneCode(phoneCountry: String, phone: String): String? = signInPhoneCodes(store).let { codes ->
    synchronized(codes) { codes.values.lastOrNull { it.first == phoneCountry.removePrefix("+") && it.second == phone }?.third }
}
