/*
 * Holds the ids of blocked users, loaded from the server. A successful fetch clears the list and
 * refills it, while a failed fetch leaves the previous contents.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.utils.Flog

class BlockedUserIdManager private constructor() {

    /**
     * The list is empty until the first successful fetch, and any caller can change it.
     */
    val blockedUserList = mutableListOf<String>()

    fun initGetBlockUid(owner: LifecycleOwner? = null) {
        ApiService.api.getBlockListOnlyUid().compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(
                owner = owner, onNext = {
                    blockedUserList.clear()
                    blockedUserList.addAll(it.uidList)
                    Flog.d("blockedUserList:$blockedUserList")
                }, onError = {}, onComplete = {}
            )
        )
    }


    companion object {
        val instance by lazy { BlockedUserIdManager() }

        @JvmName("instanceOf")
        fun getInstance(): BlockedUserIdManager = instance
    }
}
