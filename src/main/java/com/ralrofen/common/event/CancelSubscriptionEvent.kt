package com.ralrofen.common.event

/** The subscription was cancelled (the payment history reloads). */
class CancelSubscriptionEvent
