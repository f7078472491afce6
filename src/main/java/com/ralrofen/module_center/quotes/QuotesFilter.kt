/*
 * Sets up the base filter for quotes with its own JSON file and cache key, and turns gender
 * support on.
 */
package com.ralrofen.module_center.quotes

import com.ralrofen.common.data.BasePolymericFilter

class QuotesFilter : BasePolymericFilter() {

    override fun typeJson() = "type_sort_quotes.json"

    override fun cacheKey() = "KEY_CACHE_TYPE_SORT_QUOTES_ENTITY"

    override fun hasGender(): Boolean = true
}
