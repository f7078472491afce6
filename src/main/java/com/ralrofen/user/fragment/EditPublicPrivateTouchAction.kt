/*
 * Click handler that navigates to /user/managePhoto and then logs the
 * Edit_Profile_Public_Private_Touch event.
 */
package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go

internal val editPublicPrivateTouchAction: (View) -> Unit = {
    go("/user/managePhoto")
    AnalysisHelper.logEvent("Edit_Profile_Public_Private_Touch")
}
