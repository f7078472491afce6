package com.ralrofen.common.util

import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean_

/** Whether this build runs the sign-up A/B test (resource flag is_on_ab_test). */
object AbTestUtil {
    fun isOnAbTest(): Boolean = boolean_(R.bool.is_on_ab_test)
}
