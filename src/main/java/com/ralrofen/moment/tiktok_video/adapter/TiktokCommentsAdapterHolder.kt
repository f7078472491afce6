/*
 * A view holder for one comment row that looks up its views once and owns a nested reply adapter.
 * The nested list is set up in init. The outer adapter then supplies replies through setReplyList
 * and the more-action handler through setReplyMoreCallback on each bind. Taps on a reply's avatar
 * or name open that user's profile, and taps on its more button go to the stored callback.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.MomentReplyEntity
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.moment.R

class TiktokCommentsAdapterHolder(itemView: View):BaseViewHolder(itemView) {
    var ivAvatar = getView<ImageView>(R.id.iv_item_detail_comment_avatar)
    var tvName = getView<TextView>(R.id.tv_item_detail_comment_name)
    var tvContent = getView<ExpandableTextView>(R.id.tv_item_detail_comment_content)
    var tvReply = getView<TextView>(R.id.tvReply)
    var tvExpand = getView<TextView>(R.id.tvExpand)
    var tvHideReplies = getView<TextView>(R.id.tvHideReplies)
    var recyclerReply = getView<RecyclerView>(R.id.recyclerReply)
    /**
     * Each holder has its own reply adapter, so the replies shown belong only to the comment last
     * bound here.
     */
    private val replayAdapter: TiktokCommentReplyAdapter = TiktokCommentReplyAdapter()
    private var replyMoreCallback: ((MomentReplyEntity) -> Unit)? = null
    init {
        recyclerReply.vertical()
        // Adds the 16dp spacing, including before the first and after the last reply, only when no
        // decoration is present, so spacing is not stacked.
        if (recyclerReply.itemDecorationCount <= 0) {
            recyclerReply.addLinearItemDecoration(
                space = 16.dp2Px(), includeFirst = true, includeLast = true
            )
        }
        recyclerReply.adapter = replayAdapter
        replayAdapter.setOnItemChildClickListener(OnItemChildClickListener { _, view, position ->
            val entity = replayAdapter.getItem(position)
            when (view.id) {
                R.id.ivAvatar , R.id.tvName-> {
                    // The same profile action covers both avatar and name taps.
                    goProfile(userId = entity.userId, source = "Moments")
                }
                R.id.ib_item_reply_comment_more -> {
                    // Until setReplyMoreCallback has run, this tap does nothing.
                    replyMoreCallback?.invoke(replayAdapter.data[position])
                }
            }
        })
        // The listener above fires only for the child ids registered here.
        replayAdapter.addChildClickViewIds(
            R.id.ivAvatar,
            R.id.tvName,
            R.id.ib_item_reply_comment_more
        )
    }

    fun setReplyList(replies: List<MomentReplyEntity>) {
        replayAdapter.setList(replies)
    }

    fun setReplyMoreCallback(replyMoreCallback: ((MomentReplyEntity) -> Unit)) {
        this.replyMoreCallback = replyMoreCallback
    }
}
