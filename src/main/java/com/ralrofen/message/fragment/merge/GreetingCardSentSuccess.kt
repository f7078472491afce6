/*
 * Runs after a greeting card is sent. It shows a success toast, adds one to a send count kept in
 * shared preferences and logs the new total as an analytics event.
 */
package com.ralrofen.message.fragment.merge

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string

object GreetingCardSentSuccess : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        ToastUtils.textToast(string(com.ralrofen.common.R.string.wink_success_tips), level = ToastUtils.TOAST_LEVEL_SUCCESS)
        // The stored count defaults to 0, so the first send stores and logs "1".
        var greeting = SharedPreferenceUtil["Popup_Card_Send_Success", 0]
        greeting += 1
        SharedPreferenceUtil.put("Popup_Card_Send_Success", greeting)
        AnalysisHelper.logEvent("Popup_Card_Send_Success", hashMapOf("Popup_Card_Send_Success" to "${greeting}"))
    }
}
