/*
 * Runs after a greeting card is sent. It shows a success toast, raises a persisted send counter
 * and logs an analytics event carrying the new total. The BooleanEntity it receives is never read.
 */
package com.ralrofen.profile.fragment

import android.view.Gravity
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils

internal object GreetingCardSent : (BooleanEntity) -> Unit {
    override fun invoke(booleanEntity: BooleanEntity) {
        ToastUtils.textToast(
            R.string.wink_success_tips,
            level = ToastUtils.TOAST_LEVEL_SUCCESS,
            textSize = 15f,
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        )
        // Count how many greeting cards have been sent
        var index = SharedPreferenceUtil["Popup_Card_Send_Success", 0]
        // A first send stores 1 (default 0 plus 1) and a fifth stores 5. One string serves as the
        // preference key, the event name and the parameter key.
        index++
        SharedPreferenceUtil.put("Popup_Card_Send_Success", index)
        // The parameter holds the count after the increment, for example "3" on the third send.
        AnalysisHelper.logEvent(
            "Popup_Card_Send_Success",
            hashMapOf<String, String>().apply { this["Popup_Card_Send_Success"] = index.toString() }
        )
    }
}
