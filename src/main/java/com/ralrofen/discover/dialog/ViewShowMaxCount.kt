package com.ralrofen.discover.dialog

import com.ralrofen.discover.R
import com.ralrofen.libs.BaseApplication

/** The highest visit count the viewed-me popup shows; larger counts show as this number. */
internal fun viewShowMaxCount(): Int = BaseApplication.gContext.resources.getInteger(R.integer.view_show_max_count)
