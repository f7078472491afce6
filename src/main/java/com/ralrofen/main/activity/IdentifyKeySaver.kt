/*
 * Saves the value under "key" in a Map result to shared preferences. A non-Map argument throws
 * ClassCastException, and a missing key stores null.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.util.SharedPreferenceUtil

internal object IdentifyKeySaver :(Any)->Unit{
        override fun invoke(it:Any) {
            SharedPreferenceUtil.put("key_identify_key_(user_id)", (it as Map<*, *>)["key"])
        }
}
