package com.ralrofen.user.fragment

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/**
 * Logs the tap before the request, so the event counts even when disconnecting fails.
 */
internal fun disconnectInsAction(fragment: EditProfileFragment): () -> Unit = {
    AnalysisHelper.logEvent("Edit_Profile_Ins_Disconnect_Touch")
    ApiService.api.disconnectIns()
        .compose(RxUtil.ioMain())
        .compose(fragment.withLoading())
        .subscribe(
            HttpResultSubscriber(
                fragment,
                initInsDisconnectSuccess(fragment),
                initInsDisconnectFailure,
            )
        )
}
