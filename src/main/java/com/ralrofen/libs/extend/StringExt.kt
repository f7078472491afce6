package com.ralrofen.libs.extend

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale

/**
 * Collapses each run of [separator]s, with any spaces or tabs between them, into one
 * [separator]: "a\n \n\nb".replaceBlankLeaveOne("\n") gives "a\nb", and
 * "a    b".replaceBlankLeaveOne(" ") gives "a b". Other text is left as it is.
 */
fun String?.replaceBlankLeaveOne(separator: String): String {
    if (this == null) return ""
    if (separator.isEmpty() || isEmpty()) return this
    val run = Regex("(?:" + Regex.escape(separator) + "[ \\t\\r]*)+")
    return replace(run, Regex.escapeReplacement(separator))
}

/** Same as [String.replaceBlankLeaveOne]; a null text gives "". */
@JvmName("replaceBlankLeaveOneOf")
fun replaceBlankLeaveOne(text: String?, separator: String): String =
    text.replaceBlankLeaveOne(separator)

/**
 * Trims the text and keeps at most one line break between lines, dropping blank lines:
 * "  a\n\n\n b  " gives "a\nb".
 */
fun String?.cleanString(): String = (this ?: "").replace("\r\n", "\n").replaceBlankLeaveOne("\n").trim()

/**
 * A count for display: below 1,000 as is; then one decimal with K (thousands) or M (millions),
 * a trailing ".0" dropped. 999 gives "999", 1,250 gives "1.2K", 3,000,000 gives "3M".
 */
/** [Number.formatter] in call form: formatter(count). */
@JvmName("formatterOf")
fun formatter(number: Number): String = number.formatter()

fun Number.formatter(): String {
    val value = toLong()
    val abs = Math.abs(value)
    return when {
        abs < 1_000L -> value.toString()
        abs < 1_000_000L -> shortCount(value / 1_000.0) + "K"
        abs < 1_000_000_000L -> shortCount(value / 1_000_000.0) + "M"
        else -> shortCount(value / 1_000_000_000.0) + "B"
    }
}

/** One decimal, cut (not rounded) so 999,999 never shows as "1000K". */
private fun shortCount(value: Double): String {
    val tenths = (value * 10).toLong()
    return if (tenths % 10 == 0L) (tenths / 10).toString() else String.format(Locale.US, "%.1f", tenths / 10.0)
}

/** Gender words and their plurals, as shown in gender lists ("Man, Woman" -> "Men, Women"). */
private val genderPlurals = linkedMapOf(
    "Woman" to "Women",
    "Man" to "Men",
    "Female" to "Females",
    "Male" to "Males",
    "Couple" to "Couples",
    "Person" to "People"
)

private fun String.swapWords(map: Map<String, String>): String {
    if (isEmpty()) return this
    val pattern = Regex("\\b(" + map.keys.joinToString("|") { Regex.escape(it) } + ")\\b", RegexOption.IGNORE_CASE)
    return replace(pattern) { match ->
        val key = map.keys.first { it.equals(match.value, ignoreCase = true) }
        val word = map.getValue(key)
        when {
            match.value == match.value.uppercase(Locale.ROOT) && match.value.length > 1 -> word.uppercase(Locale.ROOT)
            match.value[0].isLowerCase() -> word.lowercase(Locale.ROOT)
            else -> word
        }
    }
}

/** Each gender word in its plural form: "Man, Woman" gives "Men, Women". Already plural words stay. */
fun String?.genderToPlural(): String = this?.swapWords(genderPlurals) ?: ""

/** Same as [String.genderToPlural]; a null text gives "". */
@JvmName("genderToPluralOf")
fun genderToPlural(text: String?): String = text.genderToPlural()

/** Each gender word in its singular form: "Men, Women" gives "Man, Woman". */
fun genderToSingular(text: String?): String =
    text?.swapWords(genderPlurals.entries.associate { (singular, plural) -> plural to singular }) ?: ""

/**
 * The plural for use inside a privacy sentence ("Hide me from men"): as [genderToPlural], in
 * lower case.
 */
fun String?.privacyGenderToPlural(): String = genderToPlural().lowercase(Locale.ROOT)

/** This text, or [default] when it is null. */
fun String?.defaultStr(default: String = ""): String = this ?: default

/** [text], or [default] when it is null. */
@JvmName("defaultStrOf")
fun defaultStr(text: String?, default: String = ""): String = text ?: default

/**
 * The text as an Int: "12" gives 12, "12.7" gives 12; null, blank or non-numeric text gives 0.
 */
fun String?.toIntExt(): Int {
    val text = this?.trim()
    if (text.isNullOrEmpty()) return 0
    return text.toIntOrNull() ?: text.toDoubleOrNull()?.takeIf { !it.isNaN() }?.toInt() ?: 0
}

/** The first character in upper case, the rest unchanged: "today" gives "Today". */
fun String?.firstLetterUppercase(): String =
    if (isNullOrEmpty()) "" else substring(0, 1).uppercase(Locale.ROOT) + substring(1)

/** The query parameter [appendUrlSuffix] sets. */
private const val URL_SUFFIX_PARAM = "t"

/**
 * The url with a fresh `t=<current millis>` query parameter, so image loaders treat it as a new
 * url and fetch it again instead of showing the cached copy. An earlier suffix is replaced, not
 * stacked. Null or empty gives "".
 */
fun String?.appendUrlSuffix(): String {
    if (this.isNullOrEmpty()) return ""
    val fragmentStart = indexOf('#')
    val base = if (fragmentStart >= 0) substring(0, fragmentStart) else this
    val fragment = if (fragmentStart >= 0) substring(fragmentStart) else ""
    val queryStart = base.indexOf('?')
    val path = if (queryStart >= 0) base.substring(0, queryStart) else base
    val params = if (queryStart >= 0) {
        base.substring(queryStart + 1).split('&').filter { it.isNotEmpty() && it.substringBefore('=') != URL_SUFFIX_PARAM }
    } else {
        emptyList()
    }
    val query = (params + "$URL_SUFFIX_PARAM=${System.currentTimeMillis()}").joinToString("&")
    return "$path?$query$fragment"
}

/** Same as [String.appendUrlSuffix]. */
@JvmName("appendUrlSuffixOf")
fun appendUrlSuffix(url: String?): String = url.appendUrlSuffix()

/** The text with every whitespace character removed: " a b\n" gives "ab". */
fun String.removeSpace(): String = replace(Regex("\\s+"), "")

/** True when the text is empty or only whitespace. */
fun String?.isSpace(): Boolean = this.isNullOrBlank()

/**
 * The title in typographic quotes: "Hiking buddy" gives “Hiking buddy”. Blank text stays as it
 * is, and text already in quotes is not quoted again.
 */
fun String?.addSymbol(): String {
    if (this == null) return ""
    if (isBlank()) return this
    if (startsWith("“") && endsWith("”")) return this
    return "“$this”"
}

/** The MD5 digest of the UTF-8 text as 32 lower-case hex characters. */
fun String.md5Characters32(): String {
    val digest = MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
    return String.format(Locale.ROOT, "%032x", BigInteger(1, digest))
}

/** True when the trimmed text starts and ends like a JSON object or array. */
fun String?.isLikelyJson(): Boolean {
    val text = this?.trim() ?: return false
    if (text.length < 2) return false
    return (text.startsWith("{") && text.endsWith("}")) || (text.startsWith("[") && text.endsWith("]"))
}
