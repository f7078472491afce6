package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * An inspirational story: [subject], [text], [advice], photos ([attachments]), the condition
 * ([disability], a TypeConfig.typeDisability key), the author ([anonymous] "1" hides them),
 * comments and likes ([isVoted] 1: liked by me).
 */
data class StdInspirationalStoryEntity(
    var storyId: String = "",
    var userId: String = "",
    var subject: String = "",
    var text: String = "",
    var advice: String = "",
    var disability: String = "",
    var anonymous: String = "",
    var username: String = "",
    var profile: ListUserEntity = ListUserEntity(),
    var attachments: MutableList<AttachmentEntity> = mutableListOf(),
    var commentCnt: Int = 0,
    var comments: MutableList<TreatmentStoryComment> = mutableListOf(),
    var voters: MutableList<Voter> = mutableListOf(),
    var isVoted: Int = 0,
) : Serializable {
    /** The photo shown in the story's photo pager (this screen's own state). */
    @Transient
    var attachScrollPosition: Int = 0
}
