package com.ralrofen.common.data.entity

/** One payment: the store's transaction id, the payment type (and its name), amount, dates in Unix seconds. */
data class PaymentHistoryEntity(
    var transId: String = "",
    var type: String = "",
    var typeName: String = "",
    var amount: String = "",
    var currency: String = "",
    var username: String = "",
    var paymentDateTsp: Long = 0L,
    var expiredDateTsp: Long = 0L,
)
