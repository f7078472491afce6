package com.ralrofen.main.activity

import android.view.View
import com.ralrofen.common.router.go

internal object FeedbackBonusTipsRouteAction :(View)->Unit{
        override fun invoke(it:View) {
            // The clicked view is ignored. This always opens the feedback bonus tips screen.
            go("/user/FeedBackBonusTips")
        }
}
