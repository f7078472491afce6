/*
 * Binds one comment on a user profile to a row showing the author's avatar and name, the comment
 * text or a hidden/blocked notice, and a "more" button. The adapter changes no data itself: each
 * menu action calls one of the constructor callbacks with the row's position. Which actions the
 * MoreDialog offers depends on two things. One is whether profId is the logged-in user
 * (UserManager). The other is whether the comment is the viewer's own. The morePopShowing flag is
 * shared by every row, so a dialog is not shown while another is still open.
 */
package com.ralrofen.user.adapter

import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ProfileCommentEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

/**
 * profId is the profile whose comments are listed, compared with the logged-in user's id as a
 * string. The five callbacks get holder.adapterPosition as read when a menu item is chosen, so
 * they see the row's current position rather than the one from binding.
 */
class ProfileCommentAdapter(
    private val profId: Int,

    private val hideProfileComment: (position: Int) -> Unit,

    private val blockUser: (position: Int) -> Unit,

    private val reportUser: (position: Int) -> Unit,

    private val unblockUser: (position: Int) -> Unit,

    private val deleteComment: (position: Int) -> Unit

) : BaseQuickAdapter<ProfileCommentEntity, BaseViewHolder>(R.layout.item_profile_comment) {

    /**
     * Adapter-wide, not per row: it is set after a dialog is shown and cleared in that dialog's
     * dismiss listener.
     */
    private var morePopShowing = false

    @Suppress("SetTextI18n")
    override fun convert(holder: BaseViewHolder, item: ProfileCommentEntity) {
        val tvHideDescribe = holder.getView<TextView>(R.id.tv_hide_describe)
        val layerComment = holder.getView<View>(R.id.layer_comment)
        val layerAvatar = holder.getView<View>(R.id.layer_avatar)
        val tvThought = holder.getView<TextView>(R.id.tvComment)
        val tvAge = holder.getView<TextView>(R.id.tv_age)
        val tvName = holder.getView<TextView>(R.id.tvName)
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        val tvGold = holder.getView<TextView>(R.id.tv_gold)
        val ivVerify = holder.getView<ImageView>(R.id.iv_verify)
        val ivVerifyIncome = holder.getView<ImageView>(R.id.iv_verify_income)
        val ivMore = holder.getView<ImageView>(R.id.more)
        // Greys the row and swaps the avatar when the author is hidden for the viewer, has blocked
        // the viewer, is blocked by the viewer or has isSupport set. The !item.isSelf term means
        // the viewer's own comments are never greyed.
        val isBlocked = (UserHelper.userIsHideForMe(item)
                || item.isBlockedMe || item.isSupport || item.isBlocked) && !item.isSelf

        val gender = TypeConfig.instance.typeGender.getValueByKey(item.gender)
        val age = if (item.age > 0) "${item.age}" else ""
        // For example, age 25 and gender "Male" give "25, Male". The text is set even though tvAge
        // is then hidden.
        val describe = buildString {
            append(age)
            if (gender.isNotEmpty())
                append(", ").append(gender)
        }
        tvAge.text = describe
        tvAge.visible(false)

        // When greyed, a local placeholder drawable replaces the author's avatar URL, so the real
        // avatar is not loaded.
        ivAvatar.load(
            path = if (isBlocked) CommonR.drawable.hidden_circle else item.avatar,
            option = "option_circle",
            placeholder = CommonR.drawable.svg_man_circle,
            error = CommonR.drawable.svg_man_circle,
            skipMemoryCache = false,
            isCircle = true
        )
        tvName.text = StringUtils.deleteSugar(item.username)
        if (isBlocked) {
            tvName.setTextColor(tvName.color(CommonR.color.color_888888))
        } else {
            tvName.setTextColor(tvName.color(LibsR.color.text_theme))
        }

        listOf(tvName, ivAvatar).clicks {
            // This checks only item.isBlocked, not the combined isBlocked above. A row greyed for
            // another reason, such as isBlockedMe, still opens the author's profile.
            if (!item.isBlocked) goProfile(profileId = item.userId, from = "Profile_Comment")
        }

        //是否本人
        val isSelfProfile = profId.toString() == UserManager.instance.user?.userId
        //是否可隐藏
        val canHide = item.commentStatus == 1 || item.commentStatus == 0
        //是否本人
        val isMyComment = item.isSelf
        // The menu is rebuilt on each tap from the item's current flags, so it reflects the latest
        // bind of this row.
        ivMore.click {
            val dialogBuilder = MoreDialog.Builder(it.context)
            // On the viewer's own profile, an own comment gets Delete. Any other comment gets the
            // hide toggle unless its author is blocked.
            if (isSelfProfile) {
                when {
                    isMyComment -> {
                        //如果指的是自己的话
                        dialogBuilder.addDeleteItem { deleteComment(holder.adapterPosition) }
                    }
                    !item.isBlocked -> {
                        //隐藏
                        val dialogItem = MoreDialog.Item(
                            icon = CommonR.drawable.profile_comment_hide,
                            text = if (canHide) {
                                // commentStatus 0 or 1 counts as currently shown, so the item
                                // reads HIDE. Any other status reads UNHIDE. The same
                                // hideProfileComment callback serves both directions.
                                CommonR.string.label_Hide.string().uppercase()
                            } else {
                                CommonR.string.label_unHide.string().uppercase()
                            }
                        )
                        dialogBuilder.addItem(dialogItem to {
                            hideProfileComment(holder.adapterPosition)
                        })
                    }
                }
            } else {
                // On someone else's profile, the only owner action is deleting one's own comment.
                // Hiding is not offered there.
                if (isMyComment) {
                    dialogBuilder.addDeleteItem { deleteComment(holder.adapterPosition) }
                }
            }
            // For any comment not written by the viewer, Block/Unblock and Report are added on
            // both kinds of profile.
            if (!isMyComment) {
                //屏蔽
                val dialogItem = MoreDialog.Item(
                    icon = CommonR.drawable.ic_block,
                    text = if (item.isBlocked) {
                        CommonR.string.label_unblock.string()
                    } else {
                        CommonR.string.label_block.string()
                    }
                )
                dialogBuilder.addItem(dialogItem to {
                    // A single menu entry toggles. item.isBlocked picks both its label and which
                    // callback runs, so the two always match.
                    if (item.isBlocked) {
                        unblockUser(holder.adapterPosition)
                    } else {
                        blockUser(holder.adapterPosition)
                    }
                })
                //举报
                dialogBuilder.addReportItem {
                    reportUser(holder.adapterPosition)
                }
            }
            // The dialog is built on every tap but shown only if no other is open. For example, a
            // second tap while one is showing builds a dialog that is never shown.
            dialogBuilder.cancelButton().build().apply {
                setOnDismissListener {
                    this@ProfileCommentAdapter.morePopShowing = false
                }
            }.also { dialog ->
                if (!this@ProfileCommentAdapter.morePopShowing) {
                    dialog.show()
                    morePopShowing = true
                }
            }
        }
        // && binds tighter than ||, so this reads (status 0/1 and not blocked) or the author is
        // the logged-in user. Status 2 on one's own comment stays visible. Status 1 from a blocked
        // author, by someone else, does not.
        val isVisibleComment = (item.commentStatus == 1 || item.commentStatus == 0)
                && !item.isBlocked || item.userId == UserManager.instance.user?.userId
        tvThought.text = Html.fromHtml(StringUtils.deleteSugar(item.text))

        layerAvatar.visible(false)
        // The hidden-comment layer and its notice appear exactly when the text is hidden, and each
        // rebind sets both ways.
        layerComment.visible(!isVisibleComment)
        tvHideDescribe.visible(!isVisibleComment)
        // The blocked message wins over the hidden-comment tip whenever the author is blocked,
        // whatever commentStatus is.
        if (item.isBlocked) {
            tvHideDescribe.text = CommonR.string.you_blocked_this_user.string()
        } else {
            tvHideDescribe.text = CommonR.string.user_profile_comment_hidden_tip.string()
        }
        tvThought.visible(isVisibleComment)

        // The more button is shown on every row, even for hidden comments. The gold and
        // verification badges are always hidden.
        ivMore.visible()
        tvGold.visible(false)
        ivVerify.visible(false)
        ivVerifyIncome.visible(false)
    }
}
