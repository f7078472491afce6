/*
 * Applies a moment like on screen before the request is sent. The heart icon flips, the count
 * moves by one and is shown or hidden, and then likeMoment sends the change.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.view.View
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.likeMoment

internal class LikeMomentAction(
    private val holder: TiktokVideoAdapterHolder,
    private val timeLineEntity: TimeLineEntity
) : () -> Unit {
    override fun invoke() {
        holder.ivLikeMoment.isSelected = !holder.ivLikeMoment.isSelected
        // The direction comes from the entity's liked flag, not from the icon: liked != 1 means
        // this tap likes, so a likedCnt of 4 becomes 5.
        val like = timeLineEntity.liked != 1
        val likedCnt = if (like) timeLineEntity.likedCnt + 1 else timeLineEntity.likedCnt - 1
        holder.tvLikeCount.text = formatter(likedCnt)
        // The count shows when it was gone or rises above zero, and hides when it drops below one:
        // 1 unliked gives 0 and turns invisible.
        if (holder.tvLikeCount.visibility == View.GONE || (holder.tvLikeCount.visibility == View.INVISIBLE && likedCnt > 0)) holder.tvLikeCount.visible()
        if (holder.tvLikeCount.visibility == View.VISIBLE && likedCnt < 1) holder.tvLikeCount.invisible()
        likeMoment(timeLineEntity, like)
    }
}
