/*
 * Binds each comment row from the signed-in user's id, the poster's id and the comment's hidden
 * and blocked flags. Hidden comments stay readable to the poster and to their writer, while others
 * see a hidden notice, and blocked writers always get the blocked notice. The more menu is built
 * anew on each tap and passes the row's current adapter position to the matching callback.
 */
package com.ralrofen.module_center.showoff

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R

/**
 * The comments on a show-off post ([posterId] the poster). My own comment has a delete button
 * (iv_delete, handled by the page); the more button offers the poster hide / unhide of others'
 * comments, and on others' comments block / unblock and report. The callbacks get the position.
 */
class ShowOffYourPicsCommentAdapter(
    private val posterId: Int,
    private val blockUser: (Int) -> Unit,
    private val reportUser: (Int) -> Unit,
    private val unblockUser: (Int) -> Unit,
    private val hideComment: (Int) -> Unit,
    private val unHideComment: (Int) -> Unit,
) : BaseQuickAdapter<ProfilePhotoCommentEntity, BaseViewHolder>(R.layout.item_show_off_your_pics_comment) {

    override fun convert(holder: BaseViewHolder, item: ProfilePhotoCommentEntity) {
        val me = UserManager.getInstance().user?.userId
        val isMine = item.userId == me
        // The poster's Int id is compared as text with the signed-in user's string id; with nobody
        // signed in, isPoster is false.
        val isPoster = posterId.toString() == me
        // Only hiddenByPid 2 counts as hidden; any other value shows the comment to everyone.
        val hidden = item.hiddenByPid == 2
        holder.getView<ImageView>(R.id.iv_avatar).load(item.avatar, isCircle = true)
        holder.setText(R.id.tvName, StringUtils.deleteSugar(item.username))
        holder.setText(R.id.tvComment, StringUtils.deleteSugar(item.commentContent))
        holder.getView<TextView>(R.id.tvComment).visible(!hidden || isPoster || isMine)
        holder.getView<TextView>(R.id.tv_hide_describe).apply {
            // Example: a hidden comment seen by a third user shows the hidden tip, and if its
            // writer is also blocked the blocked text replaces the tip.
            visible((hidden && !isPoster && !isMine) || item.blocked == 1)
            text = if (item.blocked == 1) string(com.ralrofen.common.R.string.you_blocked_this_user) else string(R.string.user_profile_comment_hidden_tip)
        }
        holder.getView<ImageView>(R.id.iv_delete).visible(isMine)
        holder.getView<ImageView>(R.id.more).apply {
            visible(!isMine)
            click { view ->
                val position = holder.bindingAdapterPosition
                val builder = MoreDialog.Builder(view.context)
                // Only the poster gets the hide item, labelled by the current hidden flag; block
                // or unblock and report are offered on every comment the user did not write.
                if (isPoster) {
                    builder.addItem(MoreDialog.Item(com.ralrofen.common.R.drawable.profile_comment_hide,
                        string(if (hidden) R.string.label_unHide else R.string.label_Hide).uppercase()) to {
                        if (hidden) unHideComment(position) else hideComment(position)
                    })
                }
                builder.addItem(MoreDialog.Item(com.ralrofen.common.R.drawable.ic_block,
                    string(if (item.blocked == 1) com.ralrofen.common.R.string.label_unblock else com.ralrofen.common.R.string.label_block)) to {
                    if (item.blocked == 1) unblockUser(position) else blockUser(position)
                })
                builder.addReportItem { reportUser(position) }
                builder.cancelButton().build().show()
            }
        }
    }
}
