package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go

internal object TabMeFragmentInitListener12 : (View) -> Unit {
    override fun invoke(view: View) {
        // Opens photo management, then logs the upload-photo touch event.
        go("/user/managePhoto")
        AnalysisHelper.logEvent("Me_Upload_Photo_Touch")
    }
}
