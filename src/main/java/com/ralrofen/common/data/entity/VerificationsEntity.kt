package com.ralrofen.common.data.entity

import android.graphics.drawable.Drawable

/**
 * One row of the verifications list (or one part of the quality-single check, as the server
 * answers it). status: 0 not verified, 1 verified, 2 pending, 3 failed, 4 may send again;
 * type -1 is a section header. [icon] is local only.
 */
data class VerificationsEntity(
    var title: String = "",
    @Transient var icon: Drawable? = null,
    var status: Int = 0,
    var type: Int = 0,
) {
    var tip: String = ""
    /** Shows the ® mark after the title. */
    var addRegisteredFlag: Boolean = false
    /** The document sent for review, when the server keeps one. */
    var attach: String = ""
    var reason: String = ""
}
