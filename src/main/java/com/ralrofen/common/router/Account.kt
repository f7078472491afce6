/*
 * Groups constant strings for the suspended-account screen: its "/account/suspended" path and the
 * key strings kept beside it. Each value is a fixed literal, so if a key changes here it must
 * still match wherever it is read.
 */
package com.ralrofen.common.router

object Account {

    object Suspended {
        const val PATH = "/account/suspended"

        const val FROM_REGISTER = "from_register"
        const val NEED_VERIFY = "need_verify"

        const val VERIFY_KEY = "verify_key"
        const val OPEN_FROM = "open_from"
        const val DISABLE_VERIFY = "disable_verify"
        const val KEY_LOGIN_EMAIL = "your email"
        const val IS_NOT_RIGHT_COUNTRY = "is_not_right_country"

        const val GESTURE_PIC = "gesture_pic"
        const val GESTURE_VERTICAL_PIC = "gesture_vertical_pic"
        const val HIDDEN_VIDEO = "hidden_Video"
    }
}
