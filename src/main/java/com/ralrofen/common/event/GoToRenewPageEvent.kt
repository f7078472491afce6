package com.ralrofen.common.event

/** Posted when the user is sent to the store page to renew the subscription. */
class GoToRenewPageEvent
