package com.ralrofen.common.data.config

import java.io.Serializable

/**
 * One option of a profile type list (a gender, a body type ...): key is what the API stores on the
 * user, value the text shown.
 */
data class TypeEntity(
    var key: Long = 0L,
    var value: String = "",
) : Serializable
