package com.ralrofen.common.event

/** The signed-in user posted a review of an app center item. */
class AddAppCenterReviewEvent {
    var appCenterItemId: Int = 0
    var reviewId: String = ""
    var score: Float = 0f
    var content: String = ""
}
