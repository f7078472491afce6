package com.ralrofen.common.manager

import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil

/**
 * Once-a-day marks kept in the preferences under [key] (the time it was last marked).
 * showedToday(key) tells whether it was marked today; showedToday(key, true) marks it now and
 * returns true.
 */
fun showedToday(key: String, mark: Boolean = false): Boolean {
    if (mark) {
        SharedPreferenceUtil.put(key, System.currentTimeMillis())
        return true
    }
    val last = SharedPreferenceUtil.get(key, 0L)
    return last != 0L && DateUtils.isToday(last)
}
