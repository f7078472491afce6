/*
 * Binds each invitable user row and reports INVITE taps through the callback set with
 * setInviteCallback. The companion flag and the group room id should be set before rows bind,
 * because the invited check reads them on every bind.
 */
package com.ralrofen.message.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatUsersListEntity

/**
 * The people the user can invite to a topic room (or to an event): picture, name and an INVITE
 * button that turns to INVITED once they were invited (for a topic room the last 7 days count).
 */
class InviteUserAdapter :
    BaseQuickAdapter<ChatUsersListEntity, BaseViewHolder>(R.layout.item_topic_invite_user) {

    private var isCompanion = false
    private var groupRoomId = ""
    private var inviteCallback: ((ChatUsersListEntity) -> Unit)? = null

    fun setAdapterIsCompanion(companion: Boolean) {
        isCompanion = companion
    }

    fun setAdapterGroupRoomId(roomId: String) {
        groupRoomId = roomId
    }

    fun setInviteCallback(callback: (ChatUsersListEntity) -> Unit) {
        inviteCallback = callback
    }

    override fun convert(holder: BaseViewHolder, item: ChatUsersListEntity) {
        // Hidden profiles and users who blocked the user (blockedMe 1) show the default picture.
        val hidden = item.isHideProfile || item.blockedMe == 1
        holder.getView<ImageView>(R.id.imgAvatar).load(
            if (hidden) null else item.avatar,
            "option_circle",
            defaultRes = com.ralrofen.common.R.drawable.default_avatar
        )
        holder.setText(R.id.tvUsername, item.username)
        // A row counts as invited when the server flag is 1. For a non-companion invite with a
        // known room, it also counts when a saved flag exists under a key joining the room id and
        // the user id, read through getWithSaveTime with false as the default.
        val invited = item.invitedRoom == 1 || (!isCompanion && groupRoomId.isNotEmpty() &&
            SharedPreferenceUtil.getWithSaveTime("key_topic_invite_action_" + groupRoomId + item.userId, false))
        holder.getView<TextView>(R.id.tvInvite).apply {
            text = string(if (invited) R.string.label_invited_uppercase else R.string.label_invite_uppercase)
            isEnabled = !invited
            alpha = if (invited) 0.5f else 1f
            // The listener is set again on every bind because views are reused, and an invited row
            // ignores taps.
            click { if (!invited) inviteCallback?.invoke(item) }
        }
    }
}
