/*
 * Multi-type list adapter for blog entries. Each BlogEntity's own blogType decides which
 * registered provider renders its row: BlogItemProvider or ContestItemProvider. The callbacks
 * passed in are handed straight to BlogItemProvider, and LoadMoreModule adds load-more paging.
 */
package com.ralrofen.blog.ui.blog

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.ralrofen.blog.ui.contest.ContestItemProvider
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.TagEntity

class BlogAdapter(
    lifecycleOwner: LifecycleOwner,
    profileId: Int,
    activity: Activity,
    hasFollow: Boolean,
    hasOtherBlog: Boolean,
    goDetail: (BlogEntity, Boolean) -> Unit,
    goReport: (BlogEntity) -> Unit,
    delete: (BlogEntity) -> Unit,
    goBlock: (BlogEntity) -> Unit,
    pollBlog: (Int, String) -> Unit,
    edit: (BlogEntity) -> Unit,
    clickTag: (TagEntity) -> Unit,
    clickFollow: (String) -> Unit,
    clickUnFollow: (String) -> Unit,
    moreLessClick: (Int) -> Unit,
) :
    BaseProviderMultiAdapter<BlogEntity>(), LoadMoreModule {


    /**
     * The order in which providers are registered does not route rows; the item type each provider
     * reports does.
     */
    init {
        addItemProvider(
            BlogItemProvider(
                lifecycleOwner,
                hasFollow,
                hasOtherBlog,
                goDetail,
                goReport,
                delete,
                goBlock,
                pollBlog,
                edit,
                clickTag,
                clickFollow,
                clickUnFollow,
            )
        )
        addItemProvider(
            ContestItemProvider()
        )
    }

    companion object {
        /**
         * These are the values getItemType is expected to return from blogType, one per registered
         * provider.
         */
        const val ITEM_BLOG_TYPE = 0

        const val ITEM_BLOG_CONTEST_TYPE = 1
    }

    /**
     * The entity's blogType is returned unchanged, so the data itself, not its position, chooses
     * the provider.
     */
    override fun getItemType(data: List<BlogEntity>, position: Int): Int {
        return data[position].blogType
    }
}
