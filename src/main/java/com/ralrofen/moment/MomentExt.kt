/*
 * Toggles a moment's like optimistically. The entity changes and events go out before the request,
 * and the opposite step runs if the request fails. addLiker and cancelLike each return early when
 * the state already matches, so repeating them or rolling back cannot move the count twice.
 */
package com.ralrofen.moment

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.event.LikeTimeLineBlogEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.moment.event.MomentStateEvent

/**
 * Likes ([isLike] true) or unlikes a moment. The moment and every list showing it change at once
 * (MomentStateEvent 1001); a failed request undoes exactly that step.
 */
fun likeMoment(timeLineEntity: TimeLineEntity, isLike: Boolean) {
    // The local change comes first, so lists update without waiting for the network.
    if (isLike) addLiker(timeLineEntity) else cancelLike(timeLineEntity)
    // The server takes 1 for like and 0 for unlike.
    ApiService.api.likeTimeline(timeLineEntity.timelineId, if (isLike) 1 else 0)
        .compose(RxUtil.ioMain())
        .subscribe(HttpResultSubscriber<BooleanEntity>(failed = { it: ApiException ->
            ToastUtils.textToast(it.message)
            if (isLike) cancelLike(timeLineEntity) else addLiker(timeLineEntity)
        }))
}

/**
 * The extension compiles to the same JVM signature as the top-level function, so it needs a
 * different JVM name.
 */
@JvmName("likeThisMoment")
fun TimeLineEntity.likeMoment(isLike: Boolean) = likeMoment(this, isLike)

private fun addLiker(timeLineEntity: TimeLineEntity) {
    // A moment already liked stays as it is, so a repeated like or a rollback never counts twice.
    if (timeLineEntity.liked == 1) return
    // With no signed-in user, the flag and count still change, but no liker entry is added.
    val user = UserManager.getInstance().user
    timeLineEntity.liked = 1
    timeLineEntity.likedCnt++
    if (user != null) {
        timeLineEntity.likers.add(0, ListUserEntity(userId = user.userId, username = user.username, avatar = user.avatar))
    }
    // Lists showing the moment get the like action 1001, and a separate event carries the id and
    // new state.
    EventBusHelper.post(MomentStateEvent(timeLineEntity, 1001))
    EventBusHelper.post(LikeTimeLineBlogEvent(timeLineEntity.timelineId, true))
}

private fun cancelLike(timeLineEntity: TimeLineEntity) {
    if (timeLineEntity.liked != 1) return
    timeLineEntity.liked = 0
    // The count never drops below 0.
    if (timeLineEntity.likedCnt > 0) timeLineEntity.likedCnt--
    val userId = UserManager.getInstance().user?.userId
    // Only the first entry with the current user's id is removed.
    timeLineEntity.likers.firstOrNull { it.userId == userId }?.let { timeLineEntity.likers.remove(it) }
    EventBusHelper.post(MomentStateEvent(timeLineEntity, 1001))
    EventBusHelper.post(LikeTimeLineBlogEvent(timeLineEntity.timelineId, false))
}
