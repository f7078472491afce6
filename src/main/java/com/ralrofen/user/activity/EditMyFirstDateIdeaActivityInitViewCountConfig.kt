/*
 * Sets a CountConfig's limits to a minimum of 100 and a maximum of 2000.
 */
package com.ralrofen.user.activity

import com.ralrofen.common.util.CountConfig


object EditMyFirstDateIdeaActivityInitViewCountConfig : (CountConfig) -> Unit {
    override fun invoke(countConfig: CountConfig) {
        countConfig.maxCount = 2000
        countConfig.minCount = 100
    }
}
