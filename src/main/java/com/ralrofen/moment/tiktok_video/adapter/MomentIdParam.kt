/*
 * Postcard builder that stores the moment's timelineId as the string extra key_moment_id, which
 * the detail route opened by MomentDetailOpener receives.
 */
package com.ralrofen.moment.tiktok_video.adapter

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.TimeLineEntity

internal class MomentIdParam(
    private val timeLineEntity: TimeLineEntity
) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("key_moment_id", timeLineEntity.timelineId)
    }
}
