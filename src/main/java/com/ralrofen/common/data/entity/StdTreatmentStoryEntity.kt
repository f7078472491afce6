package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * An STD treatment story: its sections, the condition ([disability], a TypeConfig.typeDisability
 * key), the author ([anonymous] "1" hides them), comments and likes ([isVoted] 1: liked by me).
 */
data class StdTreatmentStoryEntity(
    var storyId: String = "",
    var title: String = "",
    var details: String = "",
    var dosages: String = "",
    var efficacy: String = "",
    var sideEffects: String = "",
    var otherTreatments: String = "",
    var advice: String = "",
    var disability: String = "",
    var anonymous: String = "",
    var username: String = "",
    var profile: ListUserEntity = ListUserEntity(),
    var commentCnt: Int = 0,
    var comments: MutableList<TreatmentStoryComment> = mutableListOf(),
    var voters: MutableList<Voter> = mutableListOf(),
    var isVoted: Int = 0,
) : Serializable
