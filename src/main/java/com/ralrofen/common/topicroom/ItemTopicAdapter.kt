/*
 * Binds each chat room topic entry in a list: a new-message badge, a rounded cover image, a
 * cleaned-up title and description, and a bucketed member count. Tapping a row logs an analytics
 * event and routes to the topic detail screen, passing the room's fields and whether the list
 * shows the user's own rooms.
 */
package com.ralrofen.common.topicroom

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.firstLetterUppercase
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import android.view.View
import android.widget.ImageView

/**
 * selfTopicRoom is passed unchanged to every detail screen opened from this list, and showRedBadge
 * turns badges on or off for all rows.
 */
class ItemTopicAdapter(
    private val selfTopicRoom: Boolean,
    private val showRedBadge: Boolean = false,
    private val onMoreClick: ((Int) -> Unit)? = null
) :
    BaseQuickAdapter<ChatRoomTopicListEntity, BaseViewHolder>(R.layout.item_chat_room_topic_new) {

    override fun convert(holder: BaseViewHolder, item: ChatRoomTopicListEntity) {
        // The badge shows only when this list allows badges and the item's hasNew count is
        // positive.
        holder.getView<View>(R.id.msgTip).visible(item.hasNew > 0 && showRedBadge)
        holder.getView<TextView>(R.id.tvTopicJoin).text =
            string(R.string.label_chat_for_free)

        holder.getView<TextView>(R.id.tvMembers).let {
            // Member counts are bucketed, not shown exactly: 57 gives empty text, 350 gives "100+"
            // and 4200 gives "1,000+".
            if (item.totalJoined < 100) it.text = ""
            else if (item.totalJoined < 1000) {
                it.text = string(R.string.topic_room_member, "100+")
            } else it.text = string(R.string.topic_room_member, "1,000+")
        }
        // Title cleanup runs in order: remove newline characters, collapse runs of two or more
        // whitespace characters into one space, drop blank lines, then apply deleteSugar and
        // uppercase the first letter; "hello\n   world" becomes "hello world" before deleteSugar.
        holder.setText(
            R.id.tvTopicTitle,
            StringUtils.deleteSugar(
                item.title.replace("\\n".toRegex(), "")
                    .replace("\\s{2,}".toRegex(), " ")
                    .replace("(?m)^\\s*$(\\n|\\r\\n)".toRegex(), "")
            ).firstLetterUppercase()
        )
        // Unlike the title, the description keeps a lone newline; only whitespace runs and blank
        // lines are collapsed.
        holder.setText(
            R.id.tvTopicDescription,
            StringUtils.deleteSugar(
                item.description
                    .replace("\\s{2,}".toRegex(), " ")
                    .replace("(?m)^\\s*$(\\n|\\r\\n)".toRegex(), "")
            )
        )
        holder.getView<ImageView>(R.id.imgBack).let {
            // An empty coverUrl means a built-in cover, so the drawable resource id is loaded
            // instead; both branches use the same corner option with a 4 dp radius.
            if (item.coverUrl.isEmpty()) it.load(
                item.coverResource,
                "option_corner",
                radius = 4.dp2Px()
            ) else it.load(
                item.coverUrl,
                option = "option_corner",
                radius = 4.dp2Px()
            )
        }
        holder.itemView.click {
            AnalysisHelper.logEvent("TOPIC ROOM ENTER")
            // These key strings are the contract with the destination route, so they must stay in
            // step with whatever reads them there.
            go("/message/topicDetailActivity", context) {
                withString("CHAT_ROOM_GROUP_ID", item.roomId)
                withString("CHAT_ROOM_GROUP_TITLE", item.title)
                withString("CHAT_ROOM_TOPIC_COVER_ID", item.coverId)
                withString("CHAT_ROOM_TOPIC_DESCRIPTION", item.description)
                withString("CHAT_ROOM_TOPIC_OWNER_ID", item.ownerId)
                withBoolean("ENTER_CHAT_SELF_TOPIC_ROOM", selfTopicRoom)
            }
        }
    }
}
