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

    /** A date as shown in messages, e.g. "Mar 5, 2025". */
    fun matchMessageTime(date: Date): String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(date)

    /** A day as "yyyy-MM-dd"; timestamp in milliseconds. */
    fun timeStampToString(timestamp: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timestamp))

    /** Milliseconds as month/day/year, e.g. "05/12/2024". */
    fun timeToMdyString(millis: Long): String = SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Date(millis))

    /** True when the Unix time in seconds lies more than a week in the past. */
    fun isTimestampWeekOld(seconds: Long): Boolean = System.currentTimeMillis() - seconds * 1000L > ONE_WEEK_TIME
}
