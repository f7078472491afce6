/*
 * Click handler that logs a text size click event, saves the current time under the text size
 * new-time key when it equals the stored badge time, and then opens the font size settings.
 */
package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil

class TextSizeClick(
    private val showTextSizeNewTime: Long,
    private val currentTime: Long
): (View) -> Unit {
    override fun invoke(v: View) {
        AnalysisHelper.logEvent("Setting_text_size_Click")
        showTextSizeNewTime.takeIf { it == currentTime }?.let {
            SharedPreferenceUtil.put("KEY_SHOW_TEXT_SIZE_NEW_TIME", currentTime)
        }
        go("/setting/fontSize")
    }
}
