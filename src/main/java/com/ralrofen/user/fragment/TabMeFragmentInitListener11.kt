package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.router.goUpgrade

internal object TabMeFragmentInitListener11 : (View) -> Unit {
    override fun invoke(view: View) {
        // Same upgrade entry and referPage as TabMeFragmentInitListener10 uses.
        goUpgrade(openFrom = "Me_Upgrade_Premium")
    }
}
