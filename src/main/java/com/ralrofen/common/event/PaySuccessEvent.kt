package com.ralrofen.common.event

/** Posted after a purchase succeeded. */
class PaySuccessEvent
