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

    /** True while the list is the app's own (not yet answered by the server). */
    var isLocal: Boolean = false

    /**
     * The text of the option with this key, or "" when no option has it.
     */
    fun getValueByKey(key: Number): String =
        data.firstOrNull { it.key == key.toLong() }?.value ?: ""

    /**
     * Same as [getValueByKey]; with hideAskMe the "Please ask me" option reads as "". A binary
     * list takes the key as a sum of option keys and joins their texts.
     */
    fun getValueByKey(key: Number, hideAskMe: Boolean): String {
        val values = if (isBinary) getValueListByKey(key) else listOf(getValueByKey(key))
        return values.filterNot { hideAskMe && it == com.ralrofen.libs.extend.string(com.ralrofen.common.R.string.please_ask_me) }
            .filter { it.isNotEmpty() }.joinToString(", ")
    }

    /** The texts of the options whose keys make up the sum [keySum] (or of the one key). */
    fun getValueListByKey(keySum: Number, hideAskMe: Boolean = false): List<String> =
        (if (isBinary) data.filter { it.key != 0L && keySum.toLong() and it.key == it.key } else data.filter { it.key == keySum.toLong() })
            .map { it.value }
            .filterNot { hideAskMe && it == com.ralrofen.libs.extend.string(com.ralrofen.common.R.string.please_ask_me) }

    /** The option texts, in list order. */
    val valueList: List<String>
        get() = data.map { it.value }

    /** The option keys, in list order. */
    val keyList: List<Long>
        get() = data.map { it.key }

    /** The option keys contained in the bit sum [keySum]. */
    fun getKeyListByKeySum(keySum: Long): List<Long> = data.map { it.key }.filter { it != 0L && keySum and it == it }
}
