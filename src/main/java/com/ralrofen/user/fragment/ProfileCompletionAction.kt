package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.router.go

internal object ProfileCompletionAction: (View) -> Unit {
    override fun invoke(it: View) {
        // The clicked view is unused; every tap opens the same route.
        go("/user/profileCompletion")
    }
}
