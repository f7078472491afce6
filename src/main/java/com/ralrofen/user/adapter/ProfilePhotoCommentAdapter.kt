/*
 * For each comment, decides from the signed-in user's id whether the viewer wrote it (isMine) or
 * owns profile profId (isOwner). Those flags, together with the comment's hidden and blocked
 * states, choose which text shows and which actions the more dialog offers. Each action hands the
 * row's position to the matching constructor callback, which does the work.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.common.R as CommonR

/**
 * The comments on one profile photo. The more button offers: on my own comment, delete; on the
 * photo owner's page, hide or unhide others' comments; on others' comments, block or unblock and
 * report. A comment hidden by the owner shows the hidden tip to everyone but the owner and author.
 */
class ProfilePhotoCommentAdapter(
    private val profId: Int,
    private val blockUser: (Int) -> Unit,
    private val reportUser: (Int) -> Unit,
    private val unblockUser: (Int) -> Unit,
    private val hideComment: (Int) -> Unit,
    private val unHideComment: (Int) -> Unit,
    private val deleteComment: (Int) -> Unit,
) : BaseQuickAdapter<ProfilePhotoCommentEntity, BaseViewHolder>(R.layout.item_profile_comment) {

    override fun convert(holder: BaseViewHolder, item: ProfilePhotoCommentEntity) {
        // Null when no user is loaded; isOwner is then false.
        val me = UserManager.instance.user?.userId
        val isMine = item.userId == me
        // Compared as strings because the user id is a string and profId an Int: profId 42 matches
        // "42".
        val isOwner = profId.toString() == me
        // Only the value 2 marks a comment hidden by the profile owner.
        val hidden = item.hiddenByPid == 2
        holder.getView<ImageView>(R.id.iv_avatar).load(item.avatar, isCircle = true)
        holder.setText(R.id.tvName, item.username)
        holder.setText(R.id.tvComment, item.commentContent)
        // The owner and the author still see the text of a hidden comment.
        holder.getView<TextView>(R.id.tvComment).visible(!hidden || isOwner || isMine)
        holder.getView<TextView>(R.id.tv_hide_describe).apply {
            // The tip line also shows for a blocked author, and the blocked text then takes
            // priority over the hidden tip.
            visible((hidden && !isOwner && !isMine) || item.blocked == 1)
            text = if (item.blocked == 1) string(CommonR.string.you_blocked_this_user) else string(R.string.user_profile_comment_hidden_tip)
        }
        holder.getView<ImageView>(R.id.more).click { view ->
            val builder = MoreDialog.Builder(view.context)
            // The position is read when the menu opens and shared by every action in it.
            val position = holder.bindingAdapterPosition
            if (isMine) builder.addDeleteItem { deleteComment(position) }
            // The owner gets hide or unhide only on others' comments, labelled by the current
            // state and in upper case.
            if (isOwner && !isMine) {
                builder.addItem(MoreDialog.Item(CommonR.drawable.profile_comment_hide,
                    string(if (hidden) R.string.label_unHide else R.string.label_Hide).uppercase()) to {
                    if (hidden) unHideComment(position) else hideComment(position)
                })
            }
            // On others' comments, block or unblock follows blocked == 1, and report is always
            // offered.
            if (!isMine) {
                builder.addItem(MoreDialog.Item(CommonR.drawable.ic_block,
                    string(if (item.blocked == 1) CommonR.string.label_unblock else CommonR.string.label_block)) to {
                    if (item.blocked == 1) unblockUser(position) else blockUser(position)
                })
                builder.addReportItem { reportUser(position) }
            }
            // The cancel row is added last, below every action.
            builder.cancelButton().build().show()
        }
    }
}
