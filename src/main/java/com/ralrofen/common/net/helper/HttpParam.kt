package com.ralrofen.common.net.helper

/**
 * Form fields for a request; pairs whose value is null are left out.
 */
object HttpParam {
    fun valueOf(vararg params: Pair<String, Any?>): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        params.forEach { (key, value) -> if (value != null) map[key] = value }
        return map
    }
}
