/*
 * Binds each first-level blog comment into a row with its avatar, name, expandable text and an
 * inline list of its loaded replies, which a nested BlogDetailReplyAdapter renders. Taps on reply
 * rows are routed back through the four constructor callbacks. Delete and reply also receive the
 * parent comment's commentId. setExpandText compares replyCnt with the loaded replies to build the
 * "more replies" row. convert applies the loading state last, so it overrides the visibility set
 * earlier in the same bind.
 */
package com.ralrofen.blog.ui.detail

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.common.data.entity.BlogCommentEntity
import com.ralrofen.common.data.entity.BlogReplyEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import java.util.Locale

/**
 * deleteReply and replyEntity get the tapped reply plus the enclosing comment's commentId;
 * reportReply and blockReply get only the reply.
 */
class BlogDetailCommentsAdapter(
    private val deleteReply: (BlogReplyEntity,String) -> Unit, private val reportReply: (BlogReplyEntity) -> Unit,
    private val blockReply: (BlogReplyEntity) -> Unit, private val replyEntity: (BlogReplyEntity,String) -> Unit
) :
    BaseQuickAdapter<BlogCommentEntity, BaseViewHolder>(
        R.layout.item_blog_detail_comment
    ) {
    override fun convert(holder: BaseViewHolder, item: BlogCommentEntity) {

        val ivAvatar=holder.getView<ImageView>(R.id.ivAvatar)
        val tvName=holder.getView<TextView>(R.id.tvName)
        val tvContent=holder.getView<ExpandableTextView>(R.id.tv_item_detail_comment_content)
        val ibMore=holder.getView<ImageButton>(R.id.ibMore)
        val tvReply=holder.getView<TextView>(R.id.tvReply)
        val tvExpand=holder.getView<TextView>(R.id.tvExpand)
        val tvHideReplies=holder.getView<TextView>(R.id.tvHideReplies)
        val recyclerReply=holder.getView<RecyclerView>(R.id.recyclerReply)
        val loadingProgress=holder.getView<LottieAnimationView>(R.id.loading_progress)
        val viewExpandDivider=holder.getView<View>(R.id.viewExpandDivider)
        val viewReplyDivider=holder.getView<View>(R.id.viewReplyDivider)
        tvHideReplies.keepOriginTextSize(14f)
        tvExpand.keepOriginTextSize(14f)
        // When needHidden() is true, a fixed drawable replaces the user's picture. Otherwise the
        // thumbnail is used, falling back to the full avatar when the thumbnail is empty.
        ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatarThumb.ifEmpty { item.avatar }, "option_circle",
            placeholder = com.ralrofen.common.R.drawable.svg_man_circle, error = com.ralrofen.common.R.drawable.svg_man_circle
        )

        // Locale.ROOT keeps the lowercasing independent of the device language.
        tvName.text = StringUtils.deleteSugar(item.username).lowercase(Locale.ROOT)
        // Both branches set a colour because a recycled holder would otherwise keep the colour
        // from its previous item.
        if (item.needHidden()){
            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.color_888888))
        }else{
            tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_theme))
        }

        if (item.isSelf()) {
            ibMore.visible()
            tvReply.gone()
        } else {
            ibMore.visible()
            tvReply.gone()
        }
        // contentPending is shown only when the normalised content comes out empty.
        tvContent.setOriginalText(replaceBlankLeaveOne(item.content, "\n").ifEmpty { replaceBlankLeaveOne(item.contentPending, "\n") })
        // Does nothing when there are no replies. It hides the expand row first, then, if the
        // reply list is on screen, collapses the list and lets setExpandText decide again whether
        // the expand row should reappear.
        tvHideReplies.click {
            if (item.replies.size<=0){ return@click }
            tvExpand.gone()
            viewExpandDivider.gone()
            if (recyclerReply.isShown){
                recyclerReply.gone()
                tvHideReplies.gone()
                viewReplyDivider.gone()
                setExpandText(viewExpandDivider,tvExpand,item)
            }
        }

        // Sets the expand row before the reply block; the loading block further down may hide it
        // again.
        setExpandText(viewExpandDivider,tvExpand,item)
        if (item.replies.size <= 0) {
            recyclerReply.gone()
            viewReplyDivider.gone()
            tvHideReplies.gone()
        } else {
            recyclerReply.visible()
            viewReplyDivider.visible()
            tvHideReplies.visible()
            // The singular label is used only for exactly one loaded reply.
            tvHideReplies.text = if (item.replies.size == 1) string(com.ralrofen.common.R.string.label_hide_reply) else string(com.ralrofen.common.R.string.label_hide_replies)
            // A fresh nested adapter is created on every bind, so its click listener captures this
            // bind's item and its commentId.
            val adapter=BlogDetailReplyAdapter()
            adapter.setNewInstance(item.replies)
            adapter.addChildClickViewIds(R.id.ivAvatar,R.id.tvName,R.id.ibDelete,R.id.tv_item_detail_comment_content)
            adapter.setOnItemChildClickListener { _, view, position ->
                val itemReply=adapter.getItem(position)
                when(view.id){
                    R.id.ivAvatar,R.id.tvName->{
                        goProfile(userId = itemReply.userId, pageFrom = "blog", isHidden = itemReply.needHidden(), context = adapter.context)
                    }

                    R.id.ibDelete->{
                        // ibDelete deletes the user's own reply. For anyone else's reply it opens
                        // a block/report menu, matching the icon BlogDetailReplyAdapter sets on
                        // the same view.
                        if (itemReply.isSelf()){
                            deleteReply(adapter.getItem(position),item.commentId)
                        }else{
                            MoreDialog.Builder(adapter.context).apply {
                                addBlockItem {
                                    blockReply(adapter.getItem(position))
                                }
                                addReportItem {
                                    reportReply(adapter.getItem(position))
                                }
                                cancelButton(
                                    ResourcesCompat.getFont(adapter.context, com.ralrofen.libs.R.font.hind_medium)
                                )
                            }.build().show()
                        }
                    }
                    R.id.tv_item_detail_comment_content->{
                        replyEntity(adapter.getItem(position),item.commentId)
                    }
                }
            }
            recyclerReply.adapter = adapter
            recyclerReply.layoutManager = LinearLayoutManager(recyclerReply.context)
            // The RecyclerView is reused across binds, so without this guard each bind would add
            // another decoration and the spacing would keep growing.
            if (recyclerReply.itemDecorationCount <= 0) {
                recyclerReply.addLinearItemDecoration(space = 16.dp2Px(), includeFirst = true, includeLast = true)
            }
        }

        // This runs last so that while loading, the expand, hide and divider views stay hidden
        // even if the steps above made them visible.
        if (item.isLoading) {
            loadingProgress.visible()
            tvExpand.gone()
            tvHideReplies.gone()
            viewExpandDivider.gone()
            viewReplyDivider.gone()
        } else {
            loadingProgress.gone()
        }
    }


    /**
     * n is the number of replies not yet loaded. For example, replyCnt 5 with 2 loaded gives n =
     * 3, which shows the divider and the "more 3 replies" text. With 0 loaded, n = 5 equals
     * replyCnt, which hides the divider and uses the "view more" wording. With 5 loaded, n = 0
     * hides both.
     */
    private fun setExpandText(viewExpandDivider:View,expandText:TextView,item:BlogCommentEntity){
        if (item.replyCnt <= 0) {
            expandText.gone()
            viewExpandDivider.gone()
        } else {
            var n = item.replyCnt - item.replies.size
            if (n<=0){
                expandText.gone()
                viewExpandDivider.gone()
            }else{
                expandText.visible()
                // n equal to replyCnt means none of the replies are loaded yet.
                if (n==item.replyCnt){
                    viewExpandDivider.gone()
                    expandText.text = String.format(
                        if (n == 1) string(com.ralrofen.common.R.string.label_view_more_1_reply) else string(com.ralrofen.common.R.string.label_view_more_xxx_replies),n )
                }else{
                    viewExpandDivider.visible()
                    expandText.text = String.format(
                        if (n == 1) string(com.ralrofen.common.R.string.label_more_1_reply) else string(com.ralrofen.common.R.string.label_more_xxx_replies),n)
                }
            }
        }
    }
}
