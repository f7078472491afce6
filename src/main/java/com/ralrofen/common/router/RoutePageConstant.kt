package com.ralrofen.common.router

/** Route paths named by constant. */
object RoutePageConstant {
    object Activity {
        /** Expired matches to rematch: the contact tab, whose match list shows them. */
        const val RE_MATCH_LIST = "/contact/contactTab"
    }
}
