/*
 * Sets up the shared filter with gender, its own sort JSON and cache key, and after loading
 * inserts a premium divider for users who are not gold.
 */
package com.ralrofen.module_center.firstdateidea

import com.ralrofen.common.data.BasePolymericFilter
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.manager.UserManager

class FirstDateIdeaFilterManage : BasePolymericFilter() {

    override fun cacheKey() = "NEW_KEY_CACHE_FIRST_DATE_IDEA_FILTER_ENTITY"

    override fun hasGender() = true

    override fun typeJson() = "type_first_date_idea_filter_order.json"

    override fun onFilterLoaded() {
        super.onFilterLoaded()
        // Throws if no user is stored, because of the forced unwrap.
        val user = UserManager.getInstance().user!!
        // With 5 sort orders, the divider goes in at index 3, ahead of the last two.
        if (user.isGold().not()) {
            // Non-premium users get a divider inserted before the last two sort orders
            addFilter(
                sortOrders.size - 2,
                FilterSortTypeEntity("KEY_PREMIUM_DIVIDING")
            )
        }
    }
}
