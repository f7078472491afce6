package com.ralrofen.common.util

/**
 * Text helpers for user-generated and server text.
 */
object StringUtils {

    /** The word "sugar" in any case, with the spaces or hyphen that join it to the next word. */
    private val SUGAR_REGEX = Regex("sugar[\\s-]*", RegexOption.IGNORE_CASE)

    /** "sugar" inside an e-mail address, with a separator that directly follows it. */
    private val SUGAR_IN_EMAIL_REGEX = Regex("sugar[-_.]?", RegexOption.IGNORE_CASE)

    private val EMAIL_REGEX = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

    /**
     * Removes the word "sugar" from [str]. For example, "Sugar Daddy" becomes "Daddy" and
     * "my sugar-baby" becomes "my baby". Null gives "".
     */
    fun deleteSugar(str: String?): String {
        if (str.isNullOrEmpty()) return ""
        return str.replace(SUGAR_REGEX, "")
    }

    /**
     * Rewrites only the e-mail addresses in [str] that contain "sugar", with "sugar" taken out,
     * and leaves the rest of the text as it is. For example, "write to help@sugar-site.com"
     * becomes "write to help@site.com". Null stays null.
     */
    fun replaceSugarEmail(str: String?): String? {
        if (str.isNullOrEmpty()) return str
        return str.replace(EMAIL_REGEX) { match ->
            match.value.replace(SUGAR_IN_EMAIL_REGEX, "")
        }
    }

    /**
     * The id of the one-to-one chat room of two users: both ids in ascending order joined by "_",
     * so both sides get the same id. Numeric ids are ordered by value. For example, ("25", "3")
     * gives "3_25". Gives "" when either id is missing.
     */
    fun generateRoomId(fromUid: String?, toUid: String?): String {
        if (fromUid.isNullOrEmpty() || toUid.isNullOrEmpty()) return ""
        val fromNum = fromUid.toLongOrNull()
        val toNum = toUid.toLongOrNull()
        val fromFirst = if (fromNum != null && toNum != null) fromNum <= toNum else fromUid <= toUid
        return if (fromFirst) "${fromUid}_$toUid" else "${toUid}_$fromUid"
    }

    /**
     * How many times [sub] occurs in [str] without overlapping. For example, "#a x #a" holds
     * "#a" twice. An empty [sub] gives 0.
     */
    fun getStringCount(str: String, sub: String): Int {
        if (sub.isEmpty()) return 0
        var count = 0
        var index = str.indexOf(sub)
        while (index >= 0) {
            count++
            index = str.indexOf(sub, index + sub.length)
        }
        return count
    }

    /**
     * At least 8 characters using at least three of: lower-case letters, upper-case letters,
     * digits and other characters.
     */
    fun isStrongPwd(pwd: String): Boolean = pwd.length >= 8 && charKinds(pwd) >= 3

    /**
     * At least 6 characters using at least two of: lower-case letters, upper-case letters, digits
     * and other characters.
     */
    fun isMediumPwd(pwd: String): Boolean = pwd.length >= 6 && charKinds(pwd) >= 2

    private fun charKinds(pwd: String): Int {
        var kinds = 0
        if (pwd.any { it in 'a'..'z' }) kinds++
        if (pwd.any { it in 'A'..'Z' }) kinds++
        if (pwd.any { it.isDigit() }) kinds++
        if (pwd.any { !it.isLetterOrDigit() }) kinds++
        return kinds
    }
}
