package com.ralrofen.common.data

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * Sort and filter choices of a list screen: the sorts come from the asset [typeJson] (a JSON list
 * of [FilterSortTypeEntity]), then, when [hasGender], one filter a gender (value = its key). The
 * chosen one is kept per user under [cacheKey].
 */
abstract class BasePolymericFilter {
    protected val sortOrders: MutableList<FilterSortTypeEntity> = ArrayList()

    abstract fun typeJson(): String
    abstract fun cacheKey(): String
    abstract fun hasGender(): Boolean

    init {
        loadFilter()
    }

    private fun loadFilter() {
        val text = BaseApplication.gContext.assets.open(typeJson()).bufferedReader().use { it.readText() }
        sortOrders.addAll(JsonUtil.fromJson<List<FilterSortTypeEntity>>(text, object : TypeToken<List<FilterSortTypeEntity>>() {}.type))
        if (hasGender()) {
            sortOrders.addAll(TypeConfig.getInstance().typeGender.data.map {
                FilterSortTypeEntity(genderToPlural(it.value), it.key.toString(), isFilter = true)
            })
        }
        onFilterLoaded()
    }

    /** Runs once the choices are loaded; subclasses may add to them. */
    open fun onFilterLoaded() {
    }

    fun addFilter(index: Int, filter: FilterSortTypeEntity) {
        sortOrders.add(index, filter)
    }

    fun filterData(): MutableList<FilterSortTypeEntity> = sortOrders

    /** The stored choice (still offered), else the default one, else the first. */
    fun defaultFilter(): FilterSortTypeEntity {
        val cached = (CacheManager.getInstance().get(userCacheKey()) as String?)
            ?.let { JsonUtil.fromJson(it, FilterSortTypeEntity::class.java) }
        return sortOrders.firstOrNull { it.key == cached?.key } ?: sortOrders.firstOrNull { it.isDefault } ?: sortOrders[0]
    }

    fun saveFilter(filter: FilterSortTypeEntity) {
        CacheManager.getInstance().put(userCacheKey(), JsonUtil.toJson(filter))
    }

    private fun userCacheKey() = cacheKey() + UserManager.getInstance().user?.userId
}
