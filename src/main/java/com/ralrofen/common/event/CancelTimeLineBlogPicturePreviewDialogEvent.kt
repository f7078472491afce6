package com.ralrofen.common.event

/** The post [timeLineBlogId] is gone: an open photo preview of it closes. */
data class CancelTimeLineBlogPicturePreviewDialogEvent(val timeLineBlogId: String)
