/*
 * Binds a reply row in the question comment list by indenting the shared comment layout, shrinking
 * its avatar, and filling it from the entity in the pair's second slot. The pair's first value is
 * not read. Whether the viewer wrote the comment decides if a delete link appears. Taps on the
 * link, avatar or name go to the constructor callbacks.
 */
package com.ralrofen.user.adapter.specificQuestion

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.CacheUtil
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

class SpecificQuestionCommentChildProvider(
    // 问题的位置
    private val questionPosition: Int,
    // 点击回复事件（parents -> questionPosition）, true-owner|false-other
    private val replyOrDelClick: ((parents: Int, isOwner: Boolean, item: SpecificQuestionCommentBaseEntity) -> Unit)? = null,
    private val viewProfile: ((item: SpecificQuestionCommentBaseEntity) -> Unit)? = null,
) : BaseItemProvider<Pair<Int, SpecificQuestionCommentBaseEntity>>() {
    /**
     * Lazy, so the cached user is read on the first bind and reused for every later row. With no
     * cached user the comparison is against null, so no row counts as owned.
     */
    private val mySelf by lazy { CacheUtil.getUser() }
    /**
     * These 50dp start and 16dp top paddings indent replies under their parent, which the parent
     * provider, using the same layout, does not apply.
     */
    private val mPaddingStart = dp2Px(50)
    private val mPaddingTop = dp2Px(16)
    /**
     * Applied to the avatar's layout params on each bind, making reply avatars 30dp square.
     */
    private val size = dp2Px(30)
    override val itemViewType: Int = SpecificQuestionsAdapter.SPECIFIC_COMMENT_CHILD
    override val layoutId: Int = R.layout.item_specific_question_comment

    override fun convert(helper: BaseViewHolder, item: Pair<Int, SpecificQuestionCommentBaseEntity>) {
        helper.itemView.setPadding(mPaddingStart, mPaddingTop, 0, 0)
        val ivAvatar = helper.getView<ImageView>(R.id.iv_avatar)
        val tvName = helper.getView<TextView>(R.id.tv_name)
        val tvContent = helper.getView<TextView>(R.id.tv_content)
        val tvReply = helper.getView<TextView>(R.id.tv_reply)

        val comment = item.second

        val isOwner = comment.authorId == mySelf?.userId

        ivAvatar.layoutParams.also {
            it.height = size
            it.width = size
        }

        if (isOwner) {
            tvReply.visible()
            tvReply.text = string(com.ralrofen.common.R.string.label_delete)
        } else {
            tvReply.gone()
        }
        // The callback receives this provider's fixed questionPosition rather than a row index,
        // plus isOwner so the receiver can tell delete from reply.
        tvReply.click {
            replyOrDelClick?.invoke(questionPosition, isOwner, comment)
        }
        ivAvatar.click { viewProfile?.invoke(comment) }
        tvName.click { viewProfile?.invoke(comment) }


        // The hidden-profile icon replaces the avatar when a non-author views a comment that needs
        // hiding, or whenever the author is blocked, even if needHidden() is false.
        with(ivAvatar) {
            val resource =
                if ((comment.needHidden() && !isOwner) || comment.isBlocked)
                    com.ralrofen.common.R.drawable.icon_profile_hidden else comment.avatar
            load(resource, "option_circle")
        }
        // Both branches reset name text, caps and content visibility, because recycled rows
        // otherwise keep the previous comment's state.
        if (comment.isBlocked) {
            tvName.text = string(com.ralrofen.common.R.string.you_blocked_this_user)
            tvName.isAllCaps = false
            tvContent.gone()
        } else {
            tvName.text = comment.username
            tvName.isAllCaps = true
            tvContent.text = comment.text
            tvContent.visible()
        }
    }
}
