package com.ralrofen.common.data.entity

/**
 * Whether a one-time popup of a given type is still to be shown (status == 1).
 */
data class PopupStatusEntity(
    var type: Int = 0,
    var status: Int = 0,
)
