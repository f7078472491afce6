package com.ralrofen.common.data

import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.util.SharedPreferenceUtil

/**
 * The sort of the video feeds (moments' video tab and the short-video page). A choice's value is
 * sent as one "name:value" query pair ("" = newest first). The choice is kept across launches.
 */
class VideoFilterManager private constructor() {

    companion object {
        private const val KEY_VIDEO_SORT = "KEY_VIDEO_FILTER_SORT"

        val instance: VideoFilterManager by lazy { VideoFilterManager() }

        @JvmName("instanceOf")
        fun getInstance(): VideoFilterManager = instance
    }

    val videoSortList: List<FilterSortTypeEntity> = listOf(
        FilterSortTypeEntity("Most Recent", "", isDefault = true),
        FilterSortTypeEntity("Most Popular", "sort:popular"),
    )

    private var filter: VideoFilterEntity? = null

    /** The current filter; setting it stores its choice. */
    var videoFilter: VideoFilterEntity
        get() = filter ?: VideoFilterEntity(stored()).also { filter = it }
        set(value) {
            filter = value
            SharedPreferenceUtil.put(KEY_VIDEO_SORT, value.sortTypeEntity.key)
        }

    private fun stored(): FilterSortTypeEntity {
        val key = SharedPreferenceUtil.get(KEY_VIDEO_SORT, "")
        return videoSortList.firstOrNull { it.key == key } ?: videoSortList.first { it.isDefault }
    }
}

/** The video feed's filter: the chosen sort. */
class VideoFilterEntity(var sortTypeEntity: FilterSortTypeEntity)
