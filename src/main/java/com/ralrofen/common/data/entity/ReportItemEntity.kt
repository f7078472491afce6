package com.ralrofen.common.data.entity

/** A reason offered when reporting (a user, a photo) or blocking: its key and its text. */
data class ReportItemEntity(var id: String = "", var descr: String = "") {
    /** Ticked on the report screen. */
    var checked: Boolean = false
}
