/*
 * Keeps the current user's help center data in a LiveData that starts with a default
 * HelpCenterEntity and refreshes it from the server on request. The request sends the signed-in
 * user's id, or an empty id when there is none.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.HelpCenterEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class HelpCenterManager private constructor() {
    companion object {
        val instance by lazy { HelpCenterManager() }

        @JvmName("instanceOf")
        fun getInstance(): HelpCenterManager = instance
    }

    private var _helpCenterEntity : HelpCenterEntity = HelpCenterEntity()

    var userHelpData = MutableLiveData(_helpCenterEntity)

    fun requestHelpCenter(owner: LifecycleOwner? = null) {
        ApiService.api.getUserHelpCenter(
            userId = UserManager.instance.user?.userId?:""
        ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(owner = owner, data = {
            _helpCenterEntity = it
            userHelpData.value = _helpCenterEntity
        }))
    }

}
