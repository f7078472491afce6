/*
 * Sets up a polymeric filter with gender support, its own sort JSON and its own cache key.
 */
package com.ralrofen.module_center.wish

import com.ralrofen.common.data.BasePolymericFilter

class MyWishFilter : BasePolymericFilter() {
    override fun hasGender(): Boolean = true
    override fun typeJson(): String = "type_sort_my_wish.json"
    override fun cacheKey(): String = "KEY_CACHE_MY_WISH_ENTITY"
}
