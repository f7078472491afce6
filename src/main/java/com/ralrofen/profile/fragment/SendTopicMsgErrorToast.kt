/*
 * Error callback with no state that shows the API exception's message as a plain text toast when
 * sending a topic message fails.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * 发送话题信息显示的错误提示事件
 */
object SendTopicMsgErrorToast : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}
