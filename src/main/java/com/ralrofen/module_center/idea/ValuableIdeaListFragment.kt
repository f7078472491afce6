/*
 * Shows the valuable ideas fetched for the status number in the fragment's arguments, with each
 * idea's comments joined one per line. The list is a RecyclerView built in code; onViewCreated
 * loads it once, and refresh can be called again from outside. A tap on an idea's comment button
 * hands the idea id to the hosting ValuableIdeaActivity, whose reply callback appends the new
 * comment to that idea and redraws its row.
 */
package com.ralrofen.module_center.idea

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ValuableIdeaComment
import com.ralrofen.common.data.entity.ValuableIdeaEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.module_center.R

/** The signed-in user's valuable ideas of one review status ("status": 0 pending, 1 approved, 2 rejected). */
class ValuableIdeaListFragment : Fragment() {

    val adapter = object : BaseQuickAdapter<ValuableIdeaEntity, BaseViewHolder>(R.layout.item_valuable_idea) {
        override fun convert(holder: BaseViewHolder, item: ValuableIdeaEntity) {
            holder.setText(R.id.tv_idea_type, item.typeName)
            holder.setText(R.id.tv_idea_content, item.content)
            holder.setText(R.id.tv_idea_comments, item.comments.joinToString("\n") { it.comment })
            // With no comments the comment text view is hidden rather than left blank.
            holder.setGone(R.id.tv_idea_comments, item.comments.isEmpty())
        }
    }.apply {
        // The comment box is the screen's own: the comment sent is added under the idea.
        addChildClickViewIds(R.id.tv_comment)
        // Outside a ValuableIdeaActivity the tap does nothing; a missing comment id is stored as
        // an empty string.
        setOnItemChildClickListener { _, _, position ->
            val idea = data[position]
            (activity as? ValuableIdeaActivity)?.openReply(idea.ideaId) { text, commentId ->
                idea.comments.add(ValuableIdeaComment(commentId ?: "", text))
                notifyItemChanged(position)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            id = R.id.dataList
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = this@ValuableIdeaListFragment.adapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        refresh()
    }

    /** Loads the list again. */
    fun refresh() {
        // A missing argument asks for status 0, and the answer replaces the whole list.
        ApiService.api.getValuableIdeaList(arguments?.getInt("status") ?: 0).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { adapter.setList(it) }))
    }
}
