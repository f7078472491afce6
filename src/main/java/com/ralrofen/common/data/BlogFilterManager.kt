package com.ralrofen.common.data

import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.util.SharedPreferenceUtil

/**
 * The sort/filter of the blog list (the app center's filter menu on the blogs page). A choice's
 * value is sent to the blog list as "name:value" query pairs joined by ";", except "myPost" (the
 * user's own posts). The choice is kept across launches.
 */
class BlogFilterManager private constructor() {

    companion object {
        private const val KEY_BLOG_SORT = "KEY_BLOG_FILTER_SORT"

        val instance: BlogFilterManager by lazy { BlogFilterManager() }

        @JvmName("instanceOf")
        fun getInstance(): BlogFilterManager = instance
    }

    val blogSortList: List<FilterSortTypeEntity> = listOf(
        FilterSortTypeEntity("Latest", "", isDefault = true),
        FilterSortTypeEntity("Most Popular", "sort:popular"),
        FilterSortTypeEntity("Following", "find[following]:1", isFilter = true),
        FilterSortTypeEntity("Polls", "find[type]:poll", isFilter = true),
        FilterSortTypeEntity("My Posts", "myPost", myPost = true, isFilter = true),
    )

    @JvmName("blogSortListOf")
    fun getBlogSortList(): List<FilterSortTypeEntity> = blogSortList

    var blogFilerEntity: BlogFilterEntity = BlogFilterEntity(stored())

    @JvmName("blogFilerEntityOf")
    fun getBlogFilerEntity(): BlogFilterEntity = blogFilerEntity

    /** Makes [entity] the blog filter and stores its choice. */
    @JvmName("updateBlogFilerEntity")
    fun setBlogFilerEntity(entity: BlogFilterEntity) {
        blogFilerEntity = entity
        SharedPreferenceUtil.put(KEY_BLOG_SORT, entity.sortTypeEntity.key)
    }

    private fun stored(): FilterSortTypeEntity {
        val key = SharedPreferenceUtil.get(KEY_BLOG_SORT, "")
        return blogSortList.firstOrNull { it.key == key } ?: blogSortList.first { it.isDefault }
    }
}

/** The blog list's filter: the chosen sort. */
class BlogFilterEntity(sortTypeEntity: FilterSortTypeEntity) {
    var sortTypeEntity: FilterSortTypeEntity = sortTypeEntity

    @JvmName("sortTypeEntityOf")
    fun getSortTypeEntity(): FilterSortTypeEntity = sortTypeEntity

    @JvmName("updateSortTypeEntity")
    fun setSortTypeEntity(entity: FilterSortTypeEntity) {
        sortTypeEntity = entity
    }
}
