package com.ralrofen.common.data.entity

import java.io.Serializable

/** One option of a poll moment; [voteRate] is the share as text, e.g. "37.5%". */
data class MomentPollEntity(
    var optionId: String = "",
    var timelineId: String = "",
    var descr: String = "",
    var voteRate: String = "",
    /** 1 when the signed-in user voted for this option. */
    var isVoted: Int = 0,
) : Serializable
