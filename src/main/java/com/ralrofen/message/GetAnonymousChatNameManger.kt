/*
 * Holds a process-wide anonymous chat identity, a name and an avatar fetched from the chat API and
 * cached in this singleton. getAnonymousInfo requests them, stores whatever a successful response
 * carries, and on completion hands the pair to the caller's callback. If the stored name is still
 * empty at that point, it looks up states for a fixed country id in the local location database on
 * an IO coroutine. It then picks one at random and reports that state's name with an empty avatar
 * on the main thread. The random name is not stored, so later calls repeat the lookup.
 */
package com.ralrofen.message

import com.ralrofen.common.db.LocationDao
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.utils.Flog
import com.ralrofen.message.entity.ChatRoomAnonymousNameEntity
import com.ralrofen.message.net.ChatApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GetAnonymousChatNameManger private constructor() {
    companion object {
        /**
         * By default lazy initializes under synchronization, so only one instance is created even
         * when several threads reach it first.
         */
        private val instance: GetAnonymousChatNameManger by lazy { GetAnonymousChatNameManger() }

        @JvmName("instanceOf")
        fun getInstance(): GetAnonymousChatNameManger {
            return instance
        }
    }

    //匿名聊天的匿名名字
    var anonymousName = ""
        private set

    //匿名聊天的匿名头像
    var anonymousAvatar = ""
        private set

    /**
     * Created on first access, which for this class happens inside the IO coroutine in
     * getRandomName.
     */
    private val locationDao: LocationDao by lazy { LocationDatabase.getInstance().locationDao() }

    fun getAnonymousInfo(onSuccess: ((String, String) -> Unit)? = null) {
        ChatApiService.chat_api.getAnonymousChatName().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<ChatRoomAnonymousNameEntity>(onSuccess = {
                anonymousName = it.anonymousName
                anonymousAvatar = it.anonymousAvatar
            }, onError = {
                Flog.e(it.message)
            }, onComplete = {
                if (anonymousName.isEmpty()) {
                    getRandomName("237", onSuccess)
                } else {
                    onSuccess?.invoke(anonymousName, anonymousAvatar)
                }
            }))
    }

    private fun getRandomName(
        countryId: String,
        onSuccess: ((String, String) -> Unit)? = null
    ) {
        // Without a callback the random name would go nowhere, so the database query is skipped
        // entirely.
        onSuccess ?: return
        CoroutineScope(Dispatchers.IO).launch {
            val dataList = locationDao.getStateListByCountryId(countryId).filter {
                it.id != "4010" && it.id != "4163" && it.id != "4175" && it.id != "4208"
            }.map {
                Triple(it.id, it.name, it.abbr)
            }
            val size = dataList.size
            val randomIndex = (0 until size).random()
            // Switches back to the main thread before invoking the callback.
            withContext(Dispatchers.Main) {
                onSuccess(dataList[randomIndex].second, "")
            }
        }
    }
}
