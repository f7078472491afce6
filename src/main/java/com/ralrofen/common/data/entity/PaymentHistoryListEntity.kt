package com.ralrofen.common.data.entity

/** The signed-in user's payments, newest first, and where the subscription was bought ("android", ...). */
data class PaymentHistoryListEntity(
    var paymentList: List<PaymentHistoryEntity> = emptyList(),
    var subscribeType: String = "",
)
