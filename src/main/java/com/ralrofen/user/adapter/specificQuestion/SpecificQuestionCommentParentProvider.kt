/*
 * Binds a top-level comment row for one question. It shows a delete link to the comment's author
 * and an overflow menu to everyone else. The menu builds a MoreDialog on each tap with a report
 * entry and either a block or an unblock entry, chosen by the comment's current blocked flag.
 * Avatar, name and content follow the same hiding and blocking rules as the reply rows. All
 * actions are passed out through the constructor callbacks as the author id or the comment entity.
 */
package com.ralrofen.user.adapter.specificQuestion

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.CacheUtil
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import java.util.Locale

class SpecificQuestionCommentParentProvider(
    // 问题的位置
    private val questionPosition: Int,
    // 回复事件
    private val replyOrDelClick: ((parents: Int, isOwner: Boolean, item: SpecificQuestionCommentBaseEntity) -> Unit)? = null,
    private val viewProfile: ((item: SpecificQuestionCommentBaseEntity) -> Unit)? = null,
    val reportClick: ((comment: String) -> Unit)? = null,
    val blockClick: ((block: Boolean, target: String) -> Unit)? = null
) : BaseItemProvider<Pair<Int, SpecificQuestionCommentBaseEntity>>() {
    /**
     * Read lazily on first bind and kept afterwards. If no user is cached, the comparison is
     * against null and no comment counts as the viewer's own.
     */
    private val mySelf by lazy { CacheUtil.getUser() }

    override var itemViewType: Int = SpecificQuestionsAdapter.SPECIFIC_COMMENT_PARENT

    override val layoutId: Int = R.layout.item_specific_question_comment

    override fun convert(helper: BaseViewHolder, item: Pair<Int, SpecificQuestionCommentBaseEntity>) {
        val ivAvatar = helper.getView<ImageView>(R.id.iv_avatar)
        val tvName = helper.getView<TextView>(R.id.tv_name)
        val tvReply = helper.getView<TextView>(R.id.tv_reply)
        val tvContent = helper.getView<TextView>(R.id.tv_content)
        val ivMenu = helper.getView<ImageView>(R.id.iv_specific_comment_menu)
        val comment = item.second

        val isOwner = comment.authorId == mySelf?.userId
        // This is an assignment, so underline becomes the only paint flag on the link.
        tvReply.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        // Non-owners get the reply label even though the link is then hidden, so only the author
        // ever sees or taps it, always as delete.
        if (isOwner) {
            tvReply.visible()
            tvReply.text = string(com.ralrofen.common.R.string.label_delete)
        } else {
            tvReply.gone()
            tvReply.text = string(com.ralrofen.common.R.string.label_reply_lower_case)
        }
        tvReply.click {
            replyOrDelClick?.invoke(questionPosition, isOwner, comment)
        }
        ivAvatar.click { viewProfile?.invoke(comment) }
        tvName.click { viewProfile?.invoke(comment) }
        // Passing !isOwner shows the menu only on other people's comments, so nobody can report or
        // block themselves.
        ivMenu.visible(!isOwner)
        ivMenu.click {
            // Both report and block pass the author id, not the comment id. A blocked author gets
            // an unblock item with its label uppercased under Locale.ROOT and calls
            // blockClick(false, …). Otherwise the stock block item calls blockClick(true, …).
            MoreDialog.Builder(context)
                .addReportItem { reportClick?.invoke(comment.authorId) }
                .also { builder ->
                    if (comment.isBlocked) builder.addItem(
                        MoreDialog.Item(
                            com.ralrofen.common.R.drawable.profile_comment_hide,
                            string(com.ralrofen.common.R.string.unblock).uppercase(Locale.ROOT)
                        ) to { blockClick?.invoke(false, comment.authorId) }
                    )
                    else builder.addBlockItem { blockClick?.invoke(true, comment.authorId) }
                    builder.cancelButton()
                }
                .build()
                .show()
        }


        // The avatar falls back to the hidden-profile icon for hidden comments seen by non-authors
        // and for blocked authors.
        with(ivAvatar) {
            val resource =
                if ((comment.needHidden() && !isOwner) || comment.isBlocked)
                    com.ralrofen.common.R.drawable.icon_profile_hidden else comment.avatar
            load(resource, "option_circle")
        }
        // Both branches set every affected property so that recycled rows never keep a previous
        // comment's blocked layout.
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
