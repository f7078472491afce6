package com.ralrofen.common.event

/** Progress of a photo upload: [currentIndex] of [totalNum] done, started from [openFrom]. */
data class UploadPhotoStatusEvent(
    val currentIndex: Int,
    val totalNum: Int,
    val isFailed: Boolean = false,
    val needShowErrorPopup: Boolean = true,
    val openFrom: String = "",
)
