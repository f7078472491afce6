/*
 * Navigates to the help-center edit route, passing the user's current help text as
 * HELP_CENTER_CONTENT, or an empty string when no help data is loaded.
 */
package com.ralrofen.module_center.help

import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.router.go

object EditHelpCenterAction : () -> Unit {
    override fun invoke() {
        "/user/editMyHelpCenter".go {
            val helpCenterEntity = HelpCenterManager.getInstance().userHelpData.value
            val content = helpCenterEntity?.help ?: ""
            withString("HELP_CENTER_CONTENT", content)
        }
    }
}
