/*
 * Binds the user's bottle list to swipeable rows. The adapter only reads data; whoever owns that
 * list changes it and notifies the adapter. Deleting is left to onDelete, which also receives the
 * row's swipe layout.
 */
package com.ralrofen.module_center.bottle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R

/**
 * The rows of "my bottles" ([data], the caller's list): the other side and the last message; a
 * tap opens the conversation, a swipe offers delete.
 */
class MyBottleAdapter(private val onDelete: (DraftBottleEntity, ConversationSwipeMenuLayout) -> Unit) :
    RecyclerView.Adapter<BaseViewHolder>() {

    var data: MutableList<DraftBottleEntity> = mutableListOf()

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_bottle, parent, false))

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = data[position]
        val swipe = holder.getView<ConversationSwipeMenuLayout>(R.id.swipe_layout)
        // Rows are recycled, so a menu left open for another item is closed before this one is
        // bound.
        swipe.quickClose()
        holder.getView<ImageView>(R.id.avatar).apply {
            if (item.otherAnonymous || item.bottleIcon == null) {
                setImageResource(if (item.isSelfOwner) item.receiverAnonymousIcon else item.ownerAnonymousIcon)
            } else {
                load(item.bottleIcon?.url, "option_circle")
            }
        }
        holder.setText(R.id.name, item.otherName)
        holder.setText(R.id.last_message, item.lastMessage)
        holder.setText(R.id.un_see_count, item.unSeeCnt)
        // The unseen count is a string, and the badge hides when it is empty or "0".
        holder.getView<View>(R.id.un_see_count).visible(item.unSeeCnt != "0" && item.unSeeCnt.isNotEmpty())
        holder.getView<View>(R.id.bottle_content).click {
            go("/tabAppCenter/draftReply") { withSerializable("key_bottle_draft", item) }
        }
        // The click captures item rather than position, so it acts on the bottle that was bound
        // here.
        holder.getView<View>(R.id.delete).click { onDelete(item, swipe) }
    }
}
