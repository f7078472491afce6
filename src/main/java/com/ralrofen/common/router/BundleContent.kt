package com.ralrofen.common.router

/** Extra names shared by the screens a profile opens (the report screen reads USER_ID). */
object BundleContent {
    const val USER_ID = "user_id"
    const val USERNAME = "user_name"
    const val USER_DATA = "user_data"
    const val IS_PREVIEW = "is_preview"
    const val IS_FROM_PROFILE_FRAGMENT = "is_from_profile_fragment"
    const val PAGE_TYPE = "page_type"
    const val PROFILE_FLAG_TYPE = "profile_flag_type"
}
