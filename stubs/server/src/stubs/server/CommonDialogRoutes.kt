/*
 * Handles phone-number checks and verification codes, the answer to the privacy-policy prompt and
 * the contest pop-up flag, keeping their state in the store's bags and the caller's user map.
 */
package stubs.server

import com.ralrofen.common.net.exception.ErrorCode
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Phone codes handed out: key -> (userId, phoneCountry, phone, code). */
private fun phoneCodes(c: Call) = c.store.bag("phoneCodes") { ConcurrentHashMap<String, List<String>>() }

/** The country code and number of the request, refused when they can't be a phone number. */
private fun phoneOf(c: Call): Pair<String, String> {
    val country = c.str("phoneCountry").trim().removePrefix("+")
    val phone = c.str("phone").filter { it.isDigit() }
    if (country.isEmpty() || !country.all { it.isDigit() } || country.length > 4 || phone.length !in 6..15) {
        throw ApiError(ErrorCode.UNKNOWN, msg = "Please enter a valid phone number.")
    }
    val owner = c.store.users.values.firstOrNull {
        it["userId"] != c.userId && it["phone"] == phone && it["phoneCountry"].toString() == country
    }
    if (owner != null) throw ApiError(ErrorCode.UNKNOWN, msg = "This phone number is already used by another account.")
    return country to phone
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val COMMON_DIALOG_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST user/checkPhone" to { c -> c.me(); phoneOf(c); mapOf("result" to true) },
    "POST user/phoneVerifyCode" to { c ->
        c.me()
        val (country, phone) = phoneOf(c)
        val key = UUID.randomUUID().toString()
        val code = "%06d".format(SecureRandom().nextInt(1_000_000))
        phoneCodes(c)[key] = listOf(c.userId!!, country, phone, code)
        c.store.lastCodes[phone] = code
        val by = if (c.int("sendType", 1) == 2) "call" else "text"
        // No text or call goes out: the code is only printed to the console and kept in lastCodes,
        // and sendType only changes the printed label.
        println("[stand-in] phone code ($by) for +$country $phone: $code")
        mapOf("key" to key)
    },
    "POST user/verifyPhone" to { c ->
        val me = c.me()
        val (country, phone) = phoneOf(c)
        val entry = phoneCodes(c)[c.str("verifyKey")]
        if (entry == null || entry != listOf(c.userId, country, phone, c.str("verifyCode").trim())) {
            throw ApiError(ErrorCode.ERROR_VERIFY_CODE_WRONG)
        }
        phoneCodes(c).remove(c.str("verifyKey"))
        me["phone"] = phone
        me["phoneCountry"] = country
        me["phoneVerified"] = 1
        me["needVerifyPhone"] = 0
        mapOf("result" to true)
    },
    "POST app/ppsa" to { c ->
        val me = c.me()
        val id = c.str("id").toLongOrNull() ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown policy version.")
        when (c.int("type")) {
            1 -> me["agreedPpsaID"] = id.toString()
            2 -> Unit // declined: the app signs out; the agreed version stays as it was
            else -> throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown answer.")
        }
        mapOf("result" to true)
    },
    "POST app/contestPop" to { c ->
        c.me()
        c.store.bag("contestPops") { ConcurrentHashMap.newKeySet<Pair<String, String>>() } += c.userId!! to c.str("contestId")
        mapOf("result" to true)
    },
)
