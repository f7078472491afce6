/*
 * Builds the sort and filter options for the jokes feed and keeps the selected option per
 * signed-in user. The option list is filled once during construction, before the selection field
 * exists. Reading the selection falls back to the cache, then to the default option, while each
 * new choice is written to the cache as JSON.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * 排序管理控制类
 */
class FriendlyJokesFilter {
    private val sortOrders: MutableList<FilterSortTypeEntity> = ArrayList()

    /**
     * This runs before sortEntity is initialized, so sortOrders is already filled when the getter
     * first needs a fallback.
     */
    init {
        getSortOrder()
    }

    // 选中项为空时从缓存读取，设置时写入缓存
    private var sortEntity: FilterSortTypeEntity = FilterSortTypeEntity()
        get() = if (field.key.isEmpty()) getCache(
            getCacheSortKey(),
            field
        ) else field
        set(value) {
            field = value
            CacheManager.getInstance().put(getCacheSortKey(), JsonUtil.toJson(value))
        }

    private fun getSortOrder() {
        if (sortOrders.isEmpty()) {
            // Each gender entry from the type config becomes a filter option, built from its
            // plural label and its key as text.
            val entityList = TypeConfig.getInstance().typeGender.data.map {
                FilterSortTypeEntity(genderToPlural(it.value), it.key.toString(), isFilter = true)
            }
            // The final order is Newest (the default), Most Popular, the gender filters, then My
            // Post.
            sortOrders.add(FilterSortTypeEntity("Newest", "filter[time]", isDefault = true))
            sortOrders.add(FilterSortTypeEntity("Most Popular", "filter[likes]"))
            sortOrders.addAll(changeFilterSort(entityList))
            sortOrders.add(FilterSortTypeEntity("My Post", "profId"))
        }
    }

    private fun changeFilterSort(entityList: List<FilterSortTypeEntity>): List<FilterSortTypeEntity> {
        val changeSort: MutableList<FilterSortTypeEntity> = ArrayList()
        val endStick: MutableList<FilterSortTypeEntity> = ArrayList()
        for (entity in entityList) {
            // Entries keyed Men or Women move to the end in their original order, so Men, X,
            // Women, Y becomes X, Y, Men, Women.
            if (entity.key == "Men" || entity.key == "Women") {
                endStick.add(entity)
            } else {
                changeSort.add(entity)
            }
        }
        changeSort.addAll(endStick)
        return changeSort
    }

    fun filterData() = sortOrders

    fun defaultFilter(): FilterSortTypeEntity {
        return sortEntity
    }

    fun saveFilter(filter: FilterSortTypeEntity) {
        sortEntity = filter
    }

    private fun getCacheSortKey(): String {
        val user = UserManager.getInstance().user
        // Each user gets a separate key, and with no user the suffix is the text null.
        return "KEY_CACHE_JOKES_ENTITY" + user?.userId
    }

    private fun getCache(cacheKey: String, entity: FilterSortTypeEntity): FilterSortTypeEntity {
        return if (entity.key.isEmpty()) {
            val `object` = CacheManager.getInstance().get(cacheKey) as String?
            val cacheEntity = JsonUtil.fromJson(
                `object`,
                FilterSortTypeEntity::class.java
            )
            // The cached choice is used first, then the option flagged as default, then the first
            // option.
            cacheEntity ?: sortOrders.firstOrNull { it.isDefault } ?: sortOrders[0]
        } else {
            sortOrders.firstOrNull { it.isDefault } ?: sortOrders[0]
        }
    }

    /**
     * This drops only the cached choice, and a selection already held in memory stays.
     */
    fun clear() {
        CacheManager.getInstance().remove(getCacheSortKey())
    }
}
