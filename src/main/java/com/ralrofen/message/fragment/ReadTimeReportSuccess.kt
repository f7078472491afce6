package com.ralrofen.message.fragment

import com.ralrofen.common.data.entity.BooleanEntity

/**
 * The success result of the read-time report is ignored.
 */
object ReadTimeReportSuccess : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        // No-op
    }
}
