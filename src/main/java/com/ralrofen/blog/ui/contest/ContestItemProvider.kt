/*
 * Binds one BlogEntity to the contest row layout for a multi-type list. BlogAdapter hands rows
 * whose type equals ITEM_BLOG_CONTEST_TYPE to this provider, and convert refills every view each
 * time a row is bound or rebound.
 */
package com.ralrofen.blog.ui.contest

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.blog.ui.blog.BlogAdapter
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.visible

/**
 * A contest entry on top of the blog list (blogType 1): its picture, title, text and contest
 * likes; a tap opens the entry.
 */
class ContestItemProvider : BaseItemProvider<BlogEntity>() {

    override val itemViewType: Int
        get() = BlogAdapter.ITEM_BLOG_CONTEST_TYPE

    override val layoutId: Int
        get() = R.layout.item_blog_contest

    override fun convert(helper: BaseViewHolder, item: BlogEntity) {
        // The picture view is shown only when picsInfo has entries, and only the first picture is
        // loaded. Visibility is set on every bind, so a reused row takes the state of its new
        // entry.
        helper.getView<ImageView>(R.id.ivContestPicture).apply {
            visible(item.picsInfo.isNotEmpty())
            item.picsInfo.firstOrNull()?.let { load(it.url) }
        }
        // A non-empty pending title or content is shown in place of the published one. An empty
        // pending value falls back to title or content.
        helper.getView<TextView>(R.id.tvContestTitle).text = item.titlePending.ifEmpty { item.title }
        helper.getView<TextView>(R.id.tvContestContent).text = item.contentPending.ifEmpty { item.content }
        helper.getView<TextView>(R.id.tvContestVotes).text = item.contest.voteUp.formatter()
        // A tap anywhere on the row opens the detail screen with the entity itself as blog_entity
        // and from_notification_page false.
        helper.itemView.click {
            go("/blog/blogDetail", param = {
                withObject("blog_entity", item)
                withBoolean("from_notification_page", false)
            })
        }
    }
}
