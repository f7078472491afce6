/*
 * Sends the entered password to the confirm-password API and runs the call through RxUtil.ioMain
 * and the fragment's withLoading transformer.
 */
package com.ralrofen.setting.fragment

import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class ConfirmPasswordCallback(
    private val fragment: SettingFragment
): (String) -> Unit {
    override fun invoke(password: String) {
        ApiService.getApi().confirmPassword(password)
                .compose(RxUtil.ioMain())
                .compose(fragment.withLoading())
                .subscribe(
                    HttpResultSubscriber(
                        listener = fragment,
                        successHandle = DisableAccountClick(password),
                        errorHandle = DisableAccountErrorToast
                    )
                )
    }
}
