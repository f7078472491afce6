package com.ralrofen.common.event

/** An app center item's rating changed: its new average and number of reviews. */
class UpdateAppReviewListEvent {
    var appCenterItemId: Int = 0
    var avgScore: Double = 0.0
    var reviewCount: Int = 0
}
