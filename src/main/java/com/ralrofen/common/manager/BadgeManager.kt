/*
 * Keeps one shared set of badge counts in memory and publishes it through LiveData. Counts come
 * from a server fetch that is throttled to one every 3 seconds, from local overwrites, from
 * server-side deletion followed by a forced refetch, and from push messages. Each change either
 * mutates the shared entity in place or, after a fetch, replaces it. The same instance is then
 * re-posted so observers are notified. The entity's observeType is set to TYPE_ALL after a fetch
 * and to the deleted type during a deletion.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.BadgeEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.notification.PushEnum
import com.ralrofen.common.notification.PushGroupEnum
import com.ralrofen.libs.extend.otherwise
import com.ralrofen.libs.extend.withData

class BadgeManager private constructor() {

    /**
     * Time in epoch milliseconds when the last fetch started; its starting value of 0 lets the
     * first call through.
     */
    private var lastRefreshTime: Long = 0

    private var _badgeEntity = BadgeEntity()

    var badgeLiveData = MutableLiveData(_badgeEntity)

    /** [requestNewBadges]; [callback] runs once the counts are in. */
    fun requestNewBadges(callback: () -> Unit) = requestNewBadges(onSuccess = callback)

    /**
     * Example: a fetch starts at t=10000 and another call comes at t=12500; the gap of 2500 is
     * under 3000, so it returns without calling onSuccess. Errors are ignored, and onSuccess runs
     * only on a successful response.
     */
    fun requestNewBadges(owner: LifecycleOwner? = null, onSuccess: (() -> Unit)? = null) {
        // Skip refreshes requested within 3 seconds of the last one
        if (System.currentTimeMillis() - lastRefreshTime < 3000){
            return
        }
        // The timestamp is set before the request runs, so a failed request still blocks retries
        // for 3 seconds.
        lastRefreshTime = System.currentTimeMillis()
        ApiService.api.getNewBadges()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner = owner, onNext = {
                _badgeEntity = it
                _badgeEntity.observeType = TYPE_ALL
                badgeLiveData.value = _badgeEntity
                onSuccess?.invoke()
            }, onError = {}, onComplete = {}))
    }

    /**
     * Overwrites a count rather than adding to it. A type with no branch, such as
     * TYPE_NEW_REQUEST, changes nothing but still re-posts. observeType keeps its previous value.
     */
    fun changeValueBadges(value: Int, type: String) {
        if (UserManager.instance.isImpersonate()) {
            return
        }
        when (type) {
            TYPE_NEW_MESSAGE -> {
                _badgeEntity.newMessage = value
            }

            TYPE_NEW_REQUEST_PUBLIC_PHOTO -> {
                _badgeEntity.newRequestedPhoto = value
            }

            TYPE_NEW_MY_TOPIC_ROOM -> {
                _badgeEntity.newInMyTopicGrp = value
            }

            TYPE_SITE_NOTIFICATION -> {
                _badgeEntity.newSiteNotificationCount = value
            }

            TYPE_NEW_REQUEST_PRIVATE_PHOTO -> {
                _badgeEntity.newRequestedPriAlbum = value
            }

            TYPE_LIKED_ME -> {
                _badgeEntity.likedMeWithoutMatched = value
            }

            TYPE_NEW_DRIFT_COUNT -> {
                _badgeEntity.newDriftCount = value
            }

            TYPE_MATCHED -> {
                _badgeEntity.newMatched = value
            }

            TYPE_NEW_JOIN_TOPIC_ROOM -> {
                _badgeEntity.newInJoinedTopicGrp = value
            }

            TYPE_VISITED_ME -> {
                _badgeEntity.newVisitedMe = value
            }
        }
        badgeLiveData.value = _badgeEntity
    }

    /**
     * Posts only when the type was present, so observers are not woken for nothing.
     */
    fun deleteChatRoomBadge(type: String) {
        if (_badgeEntity.newMsgGroups.contains(type)) {
            _badgeEntity.newMsgGroups.remove(type)
            badgeLiveData.value = _badgeEntity
        }
    }


    /**
     * Posts observeType as the requested type before the server call, so observers can react at
     * once. Nothing is sent while impersonating.
     */
    fun deleteNewBadges(
        owner: LifecycleOwner? = null,
        type: String,
        userIds: String? = null,
        deleteSuccess: (() -> Unit)? = null
    ) {
        if (UserManager.instance.isImpersonate()) {
            return
        }
        _badgeEntity.observeType = type
        badgeLiveData.value = _badgeEntity
        ApiService.api.deleteNewBadges(userIds = userIds, type = type)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(owner = owner, onNext = {
                    it.result.withData {
                        // deleteSuccess runs only after this refresh succeeds; the throttle is
                        // cleared first so this refresh always runs.
                        lastRefreshTime = 0
                        // If the delete or this refresh fails, deleteSuccess is never called.
                        requestNewBadges(owner = owner) {
                            deleteSuccess?.invoke()
                        }
                    } otherwise {

                    }
                }, onError = {}, onComplete = {})
            )

    }

    /**
     * Only pushes whose type maps to the "Activities" group raise the site notification count.
     * Example: with a count of 3 and data["count"]="2", the new value is 5. A missing count adds
     * 0, and a non-numeric one makes toInt throw.
     */
    fun increaseByFirebase(
        data: Map<String, String>
    ){
        val pushType = data["type"]
        val pushEnum = PushEnum.values().firstOrNull { it.pushType == pushType } ?: PushEnum.Default
        val groupEnum = PushGroupEnum.values().firstOrNull { it.groupName == pushEnum.groupName } ?: PushGroupEnum.Default
        if (groupEnum.groupName == "Activities") {
            changeValueBadges(
                _badgeEntity.newSiteNotificationCount + (data["count"]?.toInt() ?: 0),
                TYPE_SITE_NOTIFICATION
            )
        }
    }


    /**
     * These values are the keys for changeValueBadges, and the type sent to the server in
     * deleteNewBadges.
     */
    companion object {
        const val TYPE_ALL = "all"
        const val TYPE_MATCHED = "matched"
        const val TYPE_LIKED_ME = "likedme"
        const val TYPE_VISITED_ME = "visitedme"
        const val TYPE_I_HAVE_ACCESS = "ihaveaccess"
        const val TYPE_NEW_REQUEST = "newrequest"
        const val TYPE_NEW_DRIFT_COUNT = "newDriftCount"
        const val TYPE_NEW_MESSAGE = "type_new_message"
        const val TYPE_NEW_MY_TOPIC_ROOM = "newMyTopicRoom"
        const val TYPE_NEW_JOIN_TOPIC_ROOM = "newJoinTopicRoom"
        const val TYPE_NEW_REQUEST_PUBLIC_PHOTO = "type_new_request_public_photo"
        const val TYPE_NEW_REQUEST_PRIVATE_PHOTO = "type_new_request_private_photo"
        const val TYPE_SITE_NOTIFICATION = "SiteNotification"

        /**
         * Kotlin's lazy is synchronized by default, so all callers share one instance.
         */
        val instance by lazy { BadgeManager() }

        @JvmName("instanceOf")
        fun getInstance(): BadgeManager = instance
    }

}
