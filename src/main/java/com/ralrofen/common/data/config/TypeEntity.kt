package com.ralrofen.common.data.config

import java.io.Serializable

/**
 * One option of a profile type list (a gender, a body type ...): key is what the API stores on the
 * user, value the text shown.
 */
data class TypeEntity(
    var key: Long = 0L,
    var value: String = "",
    /** Only gold members may choose this option. */
    var needGold: Boolean = false,
    /** False shows the option dimmed and not choosable. */
    var enableItem: Boolean = true,
    /** A height option's position on the height range slider (0..100). */
    var customHeightKey: Int = 0,
    /** A group's options (favourite things come in groups). */
    var child: List<TypeEntity> = emptyList(),
) : Serializable
