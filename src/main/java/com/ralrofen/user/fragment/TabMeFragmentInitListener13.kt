package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go

internal object TabMeFragmentInitListener13 : (View) -> Unit {
    override fun invoke(view: View) {
        // Identical to TabMeFragmentInitListener12: same route, same logged event.
        go("/user/managePhoto")
        AnalysisHelper.logEvent("Me_Upload_Photo_Touch")
    }
}
