package com.ralrofen.common.event

/**
 * The updated privacy-policy dialog: [isShow] while it is on screen; [isDismiss] once it has been
 * closed (both false when there was nothing to agree to).
 */
data class PPSADismissEvent(
    val isShow: Boolean,
    val isDismiss: Boolean,
)
