/*
 * Sends named events to Firebase Analytics and attaches user traits to each one. logEvent fills a
 * Bundle from the caller's map. It merges in getGeneralMap unless withGeneralMap is false or no
 * user is logged in, and sends only in non-debug builds once the application context is ready.
 * getGeneralMap reads the cached user from UserManager and sorts gender, gold status, age and time
 * since registration into string buckets.
 */
package com.ralrofen.common.analysis

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.DateUtils
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.utils.AppUtil
import unnamed.DebugInit

class AnalysisHelper {
    companion object {
        /** Where the current promotion was opened from (e.g. "MEET_PEOPLE_EMPTY"). */
        var refFrom: String = ""

        private const val TAG = "FirebaseAnalytics_log"

        fun logEvent(event: String, map: Map<String, String?> = emptyMap(), withGeneralMap: Boolean = true) {
            if (AppUtil.isDebug().not()) {
                val bundle = Bundle()
                val generalMap = getGeneralMap()
                // With map + generalMap, a key present in both takes the general value, so a
                // caller's "gold" entry would be replaced.
                val eventMap: Map<String, String?> = if (withGeneralMap.not() || generalMap == null) map else {
                    map + generalMap
                }
                eventMap.forEach {
                    bundle.putString(it.key, it.value)
                }
                if (BaseApplication.mAppContextIsInit()) {
                    FirebaseAnalytics.getInstance(BaseApplication.getGContext()).logEvent(event, bundle)
                }
            }
            // Runs in every build and logs the caller's map only, without the merged general
            // fields.
            DebugInit.log(TAG, event + map)
        }

        private fun getGeneralMap(): Map<String, String?>? {
            val user = UserManager.getInstance().user ?: return null
            val typeConfig = TypeConfig.getInstance()
            val age = user.age
            // Ages outside 0..54, negative ones included, fall into "age_range_55+".
            return mutableMapOf<String, String?>(
                "gender" to typeConfig.typeGender.getValueByKey(user.gender),
                "gold" to user.isGold.toString(),
                "age_range" to when (age) {
                    in 0..24 -> "age_range_18_24"
                    in 25..34 -> "age_range_25_34"
                    in 35..44 -> "age_range_35_44"
                    in 45..54 -> "age_range_45_54"
                    else -> "age_range_55+"
                }
            ).apply {
                val created = user.created
                // A created value of 0 or less leaves register_time out entirely.
                if (created > 0L) {
                    // created may be stored in seconds; normalize to milliseconds
                    val today = System.currentTimeMillis() - if (created < 10000000000L) created * 1000 else created
                    // Branches are checked in order and the first upper bound that elapsed is
                    // below wins. For example, 30 × ONE_HOUR_TIME fails the 8- and 24-hour checks
                    // and gives "1-3d" if it is under 3 × ONE_DAY_TIME. A non-positive elapsed
                    // value, such as a created time in the future, lands in "100d+".
                    when {
                        today > 0 && today < DateUtils.ONE_HOUR_TIME * 8 -> put("register_time", "0_8Hour")
                        today > 0 && today < DateUtils.ONE_HOUR_TIME * 24 -> put("register_time", "24_Hour")
                        today > 0 && today < DateUtils.ONE_DAY_TIME * 3 -> put("register_time", "1-3d")
                        today > 0 && today < DateUtils.ONE_DAY_TIME * 14 -> put("register_time", "4-14d")
                        today > 0 && today < DateUtils.ONE_DAY_TIME * 30 -> put("register_time", "15-30d")
                        today > 0 && today < DateUtils.ONE_DAY_TIME * 60 -> put("register_time", "30-60d")
                        today > 0 && today < DateUtils.ONE_DAY_TIME * 100 -> put("register_time", "60-100d")
                        else -> put("register_time", "100d+")
                    }
                }
            }
        }
    }
}
