package com.ralrofen.common.util

object DateUtils {
    const val ONE_HOUR_TIME = 60 * 60 * 1000L
    const val ONE_DAY_TIME = 24 * ONE_HOUR_TIME
    const val ONE_WEEK_TIME = 7 * ONE_DAY_TIME
    const val ONE_MONTH_TIME = 30 * ONE_DAY_TIME
}
