package com.ralrofen.common.extend

import com.ralrofen.common.R
import com.ralrofen.libs.BaseApplication

/**
 * The support account's user name ("support", "LiveSupport", "Live Support") is shown as
 * "<app name> Support"; every other name is returned as it is.
 */
fun String.support2AppName(): String =
    if (SUPPORT_NAMES.any { it.equals(this, ignoreCase = true) })
        BaseApplication.gContext.getString(R.string.mom_support_display_name, BaseApplication.gContext.getString(R.string.app_name))
    else this

private val SUPPORT_NAMES = listOf("support", "LiveSupport", "Live Support")
