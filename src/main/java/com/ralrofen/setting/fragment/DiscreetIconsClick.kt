/*
 * Click handler that opens the discreet icons route and logs a link-click event on every click.
 */
package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil

object DiscreetIconsClick: (View) -> Unit {
    override fun invoke(v: View) {
        go("/tabAppCenter/discreet_icons")
        AnalysisHelper.logEvent("discreet_icons_link_click")
        // The users event is logged only on the first click
        if (!SharedPreferenceUtil.get("settings_discreet_icon_first_click", false)) {
            AnalysisHelper.logEvent("discreet_icons_users")
            SharedPreferenceUtil.put("settings_discreet_icon_first_click", true)
        }
    }
}
