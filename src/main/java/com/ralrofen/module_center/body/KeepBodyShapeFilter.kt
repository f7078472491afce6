/*
 * Configures a BasePolymericFilter for sorting keep-body-shape entries by giving it a JSON asset
 * name and a cache key, and it turns gender off when the app short name is "bc".
 */
package com.ralrofen.module_center.body

import com.ralrofen.common.R
import com.ralrofen.common.data.BasePolymericFilter
import com.ralrofen.libs.extend.string

class KeepBodyShapeFilter : BasePolymericFilter() {
    override fun typeJson(): String {
        return "type_sort_keep_body_shape.json"
    }

    override fun cacheKey(): String {
        return "KEY_CACHE_KEEP_BODY_ENTITY"
    }

    override fun hasGender(): Boolean {
        return !string(R.string.app_short_name).equals("bc", true)
    }
}
