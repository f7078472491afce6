package com.ralrofen.module_center.showoff

import com.ralrofen.common.data.BasePolymericFilter

/** The show-off list's sort choices (newest, most popular, my pics). */
class ShowOffYourPicsFilter : BasePolymericFilter() {
    override fun typeJson() = "type_sort_show_off.json"

    override fun cacheKey() = "KEY_CACHE_TYPE_SORT_SHOW_OFF_ENTITY"

    override fun hasGender(): Boolean = false
}
