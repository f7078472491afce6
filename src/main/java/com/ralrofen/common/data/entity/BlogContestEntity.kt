package com.ralrofen.common.data.entity

import java.io.Serializable

/** The contest a blog post entered ([contestId] "" = none); [voteUp] counts its contest likes. */
data class BlogContestEntity(
    var contestId: String = "",
    var voteUp: Int = 0,
    /** The contest round the entry ran in. */
    var roundNum: Int = 0,
) : Serializable
