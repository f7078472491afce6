package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * How complete the signed-in user's profile is. totalScore.user is the percentage (101 means
 * complete with every extra); the parts give filled out of total points.
 */
data class ProfileScoreEntity(
    var totalScore: ProfileScoreItemEntity = ProfileScoreItemEntity(),
    var basicScore: ProfileScoreItemEntity = ProfileScoreItemEntity(),
    var myInfoScore: ProfileScoreItemEntity = ProfileScoreItemEntity(),
    var photoScore: ProfileScoreItemEntity = ProfileScoreItemEntity(),
    var textScore: ProfileScoreItemEntity = ProfileScoreItemEntity(),
) : Serializable

data class ProfileScoreItemEntity(
    var user: Int = 0,
    var filled: Int = 0,
    var total: Int = 0,
) : Serializable {
    /** How many of the part's fields are filled, and of how many (the completion screen's names). */
    val filled_in_count: Int get() = filled
    val total_count: Int get() = total
}
