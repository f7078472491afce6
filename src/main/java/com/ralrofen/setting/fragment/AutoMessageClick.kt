/*
 * Click handler that saves the current time under the auto message new-time key only when it
 * equals the stored badge time, then always opens the auto message settings route.
 */
package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil

class AutoMessageClick(
    private val showAutoMessageNewTime: Long,
    private val currentTime: Long
): (View) -> Unit {
    override fun invoke(v: View) {
        showAutoMessageNewTime.takeIf { it == currentTime }?.let {
            SharedPreferenceUtil.put("KEY_SHOW_APP_AUTO_MESSAGE_NEW_TIME", currentTime)
        }
        go("/setting/set_auto_message")
    }
}
