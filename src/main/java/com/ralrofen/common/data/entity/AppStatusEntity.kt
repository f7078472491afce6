package com.ralrofen.common.data.entity

/**
 * disableStatus == 1: payment is disabled for this install; downStatus == 1: the app is taken down
 * from the store and the user is guided to the mobile web site.
 */
data class AppStatusEntity(
    var disableStatus: Int = 0,
    var downStatus: Int = 0,
    /** 1 when the last payment failed and must be updated. */
    var needPay: Int = 0,
)
