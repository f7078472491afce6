package com.ralrofen.common.manager

import android.app.Activity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil

/** The open-app advertisement (an image + link) and the member count shown with it. */
class OpenAppAdvertisementManager private constructor() {

    companion object {
        val instance: OpenAppAdvertisementManager by lazy { OpenAppAdvertisementManager() }

        @JvmName("instanceOf")
        fun getInstance(): OpenAppAdvertisementManager = instance
    }

    /** Stores the current advertisement for the next start (the splash shows it). */
    fun getOpenAppAdvertisement(activity: Activity) {
        ApiService.api.getOpenAppAdvertisement().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<Map<String, Any?>>(success = {
                SharedPreferenceUtil.put("KEY_OPEN_APP_ADVERTISEMENT", com.ralrofen.libs.utils.json.JsonUtil.toJson(it))
            }))
    }

    fun getMemberCount() {
        AppMemberManager.instance.requestAppMemberInfo()
    }
}
