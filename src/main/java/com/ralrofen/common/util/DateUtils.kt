package com.ralrofen.common.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    const val ONE_HOUR_TIME = 60 * 60 * 1000L
    const val ONE_DAY_TIME = 24 * ONE_HOUR_TIME
    const val ONE_WEEK_TIME = 7 * ONE_DAY_TIME
    const val ONE_MONTH_TIME = 30 * ONE_DAY_TIME

    /** Seconds as "HH:mm:ss", e.g. 3725 -> "01:02:05". */
    /** Whether [millis] falls on today's date (local time). */
    fun isToday(millis: Long): Boolean =
        SimpleDateFormat("yyyyMMdd", Locale.US).let { it.format(Date(millis)) == it.format(Date()) }

    fun secToTime(seconds: Number): String {
        val s = seconds.toLong().coerceAtLeast(0)
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
    }

    /** Whether [seconds] (unix time) is already past. */
    fun isBeforeTime(seconds: Long): Boolean = seconds * 1000 < System.currentTimeMillis()

    /** A date as shown in messages, e.g. "Mar 5, 2025". */
    fun matchMessageTime(date: Date): String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(date)

    /** A day as "yyyy-MM-dd"; timestamp in milliseconds. */
    /** How long ago [seconds] (unix time) was: "just now", "5 min ago", "3 hours ago", "2 days ago", else the date. */
    fun getBeforeTime(seconds: Long): String {
        val diff = System.currentTimeMillis() - seconds * 1000
        return when {
            diff < 60_000L -> "just now"
            diff < ONE_HOUR_TIME -> "${diff / 60_000L} min ago"
            diff < ONE_DAY_TIME -> (diff / ONE_HOUR_TIME).let { "$it hour${if (it > 1) "s" else ""} ago" }
            diff < ONE_WEEK_TIME -> (diff / ONE_DAY_TIME).let { "$it day${if (it > 1) "s" else ""} ago" }
            else -> matchMessageTime(Date(seconds * 1000))
        }
    }

    /** When a conversation's last message was sent: "HH:mm" today, "Yesterday", the weekday within a week, else "MM/dd/yyyy". */
    fun getConversationTime(millis: Long): String {
        if (millis <= 0) return ""
        val diffDays = Math.round((startOfDay(System.currentTimeMillis()) - startOfDay(millis)).toDouble() / ONE_DAY_TIME)
        return when {
            diffDays <= 0L -> SimpleDateFormat("HH:mm", Locale.US).format(Date(millis))
            diffDays == 1L -> "Yesterday"
            diffDays < 7L -> SimpleDateFormat("EEEE", Locale.US).format(Date(millis))
            else -> timeToMdyString(millis)
        }
    }

    /** A chat message's time, as its conversation shows it: [getConversationTime] of [date]. */
    fun transformMessageTime(date: Date): String = getConversationTime(date.time)

    /** A day as "MMM d, yyyy" (e.g. when a match expires). */
    fun getConversationTimeOnlyDay(millis: Long): String = matchMessageTime(Date(millis))

    private fun startOfDay(millis: Long): Long = java.util.Calendar.getInstance().apply {
        timeInMillis = millis
        set(java.util.Calendar.HOUR_OF_DAY, 0)
        set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0)
        set(java.util.Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun timeStampToString(timestamp: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timestamp))

    /** Milliseconds as month/day/year, e.g. "05/12/2024". */
    fun timeToMdyString(millis: Long): String = SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Date(millis))

    /** A payment or billing date as shown in the payment history, e.g. "Mar 5, 2026". */
    fun paymentSubscriptionTime(date: Date): String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(date)

    /** Milliseconds as a short date, e.g. "May 12, 2024". */
    fun getSimpleDate(millis: Long): String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(millis))

    /** True when the Unix time in seconds lies more than a week in the past. */
    fun isTimestampWeekOld(seconds: Long): Boolean = System.currentTimeMillis() - seconds * 1000L > ONE_WEEK_TIME

    /** A notification's time ([seconds], unix time) as [getBeforeTime] says it. */
    fun getPastTimeForNotification(seconds: Long): String = getBeforeTime(seconds)

    /** The time, in millis, exactly [years] years before now. */
    fun getTimeMillisBeforeYear(years: Int): Long = java.util.Calendar.getInstance().apply { add(java.util.Calendar.YEAR, -years) }.timeInMillis

    /** A "y-M-d" date as the API's birthday, "yyyy-MM-dd". */
    fun formatBirthdayTime(date: String): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(SimpleDateFormat("y-M-d", Locale.US).parse(date)!!)

    /** The zodiac sign of a birthday ([month] 1-12) among the sign options (Aries first); null when they are not loaded. */
    fun getAstrologicalSign(month: Int, day: Int): com.ralrofen.common.data.config.TypeEntity? {
        val firstDay = intArrayOf(20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22)
        val index = if (day >= firstDay[month - 1]) (month + 9) % 12 else (month + 8) % 12
        return com.ralrofen.common.data.config.TypeConfig.instance.typeSign.data.getOrNull(index)
    }
}
