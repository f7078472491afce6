/*
 * Click handler that routes to settings first and logs the touch event afterwards.
 */
package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go

internal object SettingsTouchAction : (View) -> Unit {
    override fun invoke(view: View) {
        go("/setting/setting")
        AnalysisHelper.logEvent("Me_Settings_Touch")
    }
}
