package com.ralrofen.common.data.entity

/**
 * A blog contest (help fund). isPopup "0" = its dialog is shown in the app center; endTime in
 * seconds.
 */
data class ContestEntity(
    var id: String = "",
    var isPopup: String = "",
    var endTime: String = "",
)
