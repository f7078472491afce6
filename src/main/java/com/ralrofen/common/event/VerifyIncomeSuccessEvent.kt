package com.ralrofen.common.event

/** An income (1, 2) or multimillionaire (3) verification was sent for review. */
class VerifyIncomeSuccessEvent(val type: Int)
