/*
 * Sets up the shared filter without a gender option, with its own sort JSON and cache key.
 */
package com.ralrofen.module_center.experience

import com.ralrofen.common.data.BasePolymericFilter

class MyExperienceFilter : BasePolymericFilter() {

    override fun hasGender() = false

    override fun typeJson() = "type_sort_my_experience.json"

    override fun cacheKey() = "KEY_CACHE_MY_EXPERIENCE_ENTITY"
}
