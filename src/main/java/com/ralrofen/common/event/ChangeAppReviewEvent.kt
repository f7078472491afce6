package com.ralrofen.common.event

/** The signed-in user edited a review of an app center item. */
class ChangeAppReviewEvent {
    var appCenterItemId: Int = 0
    var reviewId: String = ""
    var oldScore: Float = 0f
    var newScore: Float = 0f
    var content: String = ""
}
