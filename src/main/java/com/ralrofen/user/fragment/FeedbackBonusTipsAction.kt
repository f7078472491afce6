/*
 * Click handler that logs an analytics event and then routes to the feedback bonus tips screen.
 */
package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go

internal object FeedbackBonusTipsAction : (View) -> Unit {
    override fun invoke(view: View) {
        AnalysisHelper.logEvent("Prfile_Download_View")
        go("/user/FeedBackBonusTips")
    }
}
