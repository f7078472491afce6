/*
 * Supplies the base filter with its own cache key, a sort-type JSON file name, and a flag that
 * turns gender filtering on.
 */
package com.ralrofen.module_center.careerlist

import com.ralrofen.common.data.BasePolymericFilter

class BusinessCareerFilter : BasePolymericFilter() {
    override fun cacheKey(): String = "KEY_CACHE_BUSINESS_CAREER_ENTITY"

    override fun typeJson(): String = "type_sort_business_career.json"

    override fun hasGender(): Boolean = true
}
