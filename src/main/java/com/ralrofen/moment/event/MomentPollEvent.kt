package com.ralrofen.moment.event

import com.ralrofen.common.data.entity.TimeLineEntity

/** The signed-in user voted on a poll moment; [timeLineEntity] carries the new results. */
data class MomentPollEvent(val timeLineEntity: TimeLineEntity)
