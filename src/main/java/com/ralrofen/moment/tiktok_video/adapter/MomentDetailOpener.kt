/*
 * Navigates to the moment detail route, with MomentIdParam putting this moment's timeline id into
 * the postcard.
 */
package com.ralrofen.moment.tiktok_video.adapter

import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.router.go

internal class MomentDetailOpener(
    private val timeLineEntity: TimeLineEntity
) : () -> Unit {
    override fun invoke() {
        go(
            "/moment/momentDetail",
            paramsBuilder = MomentIdParam(timeLineEntity)
        )
    }
}
