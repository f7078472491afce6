package com.ralrofen.common.data.config

import java.io.Serializable

/**
 * The options of one profile type. In a binary list every key is a bit flag, so a multiple
 * choice is stored as the sum of its keys.
 */
data class TypeEntityList(
    var isBinary: Boolean = false,
    var data: List<TypeEntity> = emptyList(),
) : Serializable {

    /**
     * The text of the option with this key, or "" when no option has it.
     */
    fun getValueByKey(key: Number): String =
        data.firstOrNull { it.key == key.toLong() }?.value ?: ""
}
