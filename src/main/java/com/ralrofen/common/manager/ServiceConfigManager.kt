package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.DatingGalleryCardEntity
import com.ralrofen.common.data.entity.ServiceConfigEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/** Holds today's action counts and limits (ServiceConfigEntity) read from the server. */
class ServiceConfigManager private constructor() {

    companion object {
        val instance: ServiceConfigManager by lazy { ServiceConfigManager() }

        @JvmName("instanceOf")
        fun getInstance(): ServiceConfigManager = instance
    }

    val configLiveDate = MutableLiveData(ServiceConfigEntity())

    fun requestConfig(owner: LifecycleOwner? = null, success: (() -> Unit)? = null, failed: (() -> Unit)? = null) {
        ApiService.api.getServiceConfig()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner = owner, onSuccess = {
                configLiveDate.value = it
                success?.invoke()
            }, onFailed = { failed?.invoke() }))
    }

    /** The dating-gallery card the spark stack shows once (empty src/photoId: none). */
    val datingGalleryCard: DatingGalleryCardEntity
        get() = configLiveDate.value?.datingGalleryCard ?: DatingGalleryCardEntity()

    /** Premium members like freely; others until today's like limit is reached. */
    fun canLike(): Boolean {
        if (UserManager.getInstance().user?.isGold == true) return true
        val config = configLiveDate.value ?: return true
        return config.maxLikeCnt <= 0 || config.curLikeCnt < config.maxLikeCnt
    }

    /** Premium members wink freely; others until today's limit is reached. */
    fun canWink(): Boolean {
        if (UserManager.getInstance().user?.isGold == true) return true
        val config = configLiveDate.value ?: return true
        return config.maxWinkCnt <= 0 || config.curWinkCnt < config.maxWinkCnt
    }
}
