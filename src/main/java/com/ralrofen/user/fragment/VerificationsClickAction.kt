/*
 * Click handler that opens the verifications route, with VerificationsRouteAction as its arrival
 * callback, then logs a touch analytics event.
 */
package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go

internal object VerificationsClickAction: (View) -> Unit {
    override fun invoke(it: View) {
        go("/user/verifications", onArrival = VerificationsRouteAction)
        AnalysisHelper.logEvent(event = "Me_Verifications_Touch")
    }
}
