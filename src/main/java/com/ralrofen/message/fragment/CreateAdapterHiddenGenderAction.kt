/*
 * Sends a privacy request for the current user and shows a loading indicator during the call: a
 * positive hiddenGender sends hidden_gender, otherwise hidden_all. On success the result handler
 * resets the matching local user field; failures go to a handler that does nothing.
 */
package com.ralrofen.message.fragment

import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

internal class CreateAdapterHiddenGenderAction(
    private val fragment: ChatRoomCommonFragment,
) : () -> Unit {
    override fun invoke() {
        // Throws if no user is logged in.
        val user = UserManager.getInstance().user!!
        val hiddenGender = user.hiddenGender
        val type =
            if (hiddenGender > 0) "hidden_gender" else "hidden_all"
        ApiService.api
            .setProfilePrivacy(type, 0L)
            .compose(RxUtil.ioMain())
            .compose(fragment.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    fragment,
                    CreateAdapterHiddenGenderResultHandler(
                        hiddenGender
                    ),
                    CreateAdapterHiddenGenderErrorHandler
                )
            )
    }
}
