package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A "show off your pics" post: a luxury photo ([attachId], [url]) with its [brand] and caption
 * ([about]), the poster ([userData]), its up-votes ([liked] 1 when I up-voted, [likeCnt]), down-votes
 * ([downLiked], [downVoteCnt]) and comments ([commentCnt], the latest ones in [comments]).
 */
data class ShowOffPicsEntity(
    var attachId: String = "",
    var url: String = "",
    var brand: String = "",
    var about: String = "",
    var liked: Int = 0,
    var likeCnt: Int = 0,
    var downLiked: Int = 0,
    var downVoteCnt: Int = 0,
    var commentCnt: Int = 0,
    var comments: MutableList<ProfilePhotoCommentEntity> = mutableListOf(),
    var userData: UserEntity = UserEntity(),
) : Serializable
