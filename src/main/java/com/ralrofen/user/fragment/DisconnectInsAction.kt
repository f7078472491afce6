/*
 * Unlinks the user's Instagram account from the profile editor. The returned handler logs a touch
 * event and calls the disconnect API. It then passes the result to one of two callbacks: the
 * success callback clears cached and stored Instagram photos and swaps the visible layouts, and
 * the failure callback shows a toast.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/**
 * Each call of the returned lambda subscribes again. The request runs through RxUtil.ioMain and
 * then the fragment's loading transformer. HttpResultSubscriber routes the BooleanEntity or
 * ApiException to the callbacks below.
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

/** After unlinking: forgets the Instagram photos (cache and profile) and shows the connect entry again. */
internal fun initInsDisconnectSuccess(fragment: EditProfileFragment): (BooleanEntity) -> Unit = {
    CacheManager.getInstance().remove("CACHE_KEY_INS_PHOTOS")
    fragment.userInfo.insPhotos = arrayListOf()
    UserManager.getInstance().user = fragment.userInfo
    fragment.layoutInsPhotos.gone()
    fragment.layoutConnectIns.visible()
}

/**
 * On failure, the ApiException's message is shown as a text toast, and the profile and layouts are
 * left unchanged.
 */
internal val initInsDisconnectFailure: (ApiException) -> Unit = { ToastUtils.textToast(it.message) }
