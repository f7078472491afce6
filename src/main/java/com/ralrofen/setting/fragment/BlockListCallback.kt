package com.ralrofen.setting.fragment

/** The block list opened on its first tab (blocked members): [BlockListJumpPage0Postcard]. */
val BlockListCallback = BlockListJumpPage0Postcard
