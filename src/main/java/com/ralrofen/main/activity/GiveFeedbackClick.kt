package com.ralrofen.main.activity

import com.ralrofen.common.router.go

/** Feedback-bonus dialog, "give feedback": opens the feedback bonus tips screen. */
internal object GiveFeedbackClick : () -> Unit {
    override fun invoke() {
        go("/user/FeedBackBonusTips")
    }
}
