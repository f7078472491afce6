/*
 * Binds one notification row of view type 1 in a multi-type adapter: a request to view a profile.
 * While pending, the row shows accept and decline buttons; once settled, it shows a status label.
 * convert sets the avatar, name colour, text, time and unread styling from the Notification. The
 * delete area reports the row's current list index through onDeleteListener, which the adapter's
 * owner supplies.
 */
package com.ralrofen.notification.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.Notification
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.notification.R

class NotificationChatRoomAnonymousRequestProvider(private val onDeleteListener: ((Int) -> Unit)? = null) : BaseItemProvider<Notification>() {

    /**
     * Keeps these rows apart from the interactive provider, which uses type 0.
     */
    override val itemViewType = 1
    override val layoutId = R.layout.item_notification_chat_room_anonymous_request

    override fun convert(helper: BaseViewHolder, item: Notification) {
        val ivAvatar: ImageView = helper.getView(R.id.iv_avatar)
        val ivDot: ImageView = helper.getView(R.id.iv_dot)
        val tvUsername: TextView = helper.getView(R.id.tvAnonymousUsername)
        val tvTime: TextView = helper.getView(R.id.tv_time)
        val tvContent: TextView = helper.getView(R.id.tvAnonymousContent)
        val btnAccess: TextView = helper.getView(R.id.btnAccess)
        val btnDecline: TextView = helper.getView(R.id.btnDecline)
        val swipeLayout: ConversationSwipeMenuLayout = helper.getView(R.id.swipe_layout)
        val btnRequestStatus: TextView = helper.getView(R.id.btnRequestStatus)

        // 0: request pending, 1: accepted, 2: declined
        when (item.allowViewProfile) {
            0 -> {
                btnRequestStatus.visible(false)
                btnAccess.visible(true)
                btnDecline.visible(true)
            }

            // Example: allowViewProfile 2 shows the label with btn_declined, and 1 shows
            // btn_accepted. The action buttons turn invisible rather than gone, so they still take
            // up their space.
            1, 2 -> {
                btnRequestStatus.visible(true)
                btnRequestStatus.text = string(if (item.allowViewProfile == 2) R.string.btn_declined else R.string.btn_accepted)
                btnAccess.invisible(true)
                btnDecline.invisible(true)
            }
        }
        // Hidden items get the placeholder drawable instead of the remote avatar, and a failed
        // load also falls back to it.
        ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.svg_man_circle else item.avatar,
            "option_circle",
            placeholder = com.ralrofen.common.R.drawable.svg_man_circle,
            error = com.ralrofen.common.R.drawable.svg_man_circle,
            radius = 5.dp2Px(helper.itemView.context),
        )
        tvUsername.text = StringUtils.deleteSugar(item.username)
        // Both branches set a colour, because a recycled holder would otherwise keep the previous
        // row's colour.
        if (item.needHidden()) {
            tvUsername.setTextColor(tvUsername.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvUsername.setTextColor(tvUsername.color(com.ralrofen.libs.R.color.text_theme))
        }
        tvContent.text = item.descr
        tvTime.text = DateUtils.getPastTimeForNotification(item.created)
        // An unread row (isNew 1) shows the dot and the color_f7f7f7 background. Any other value
        // shows white with no dot.
        ivDot.visible(item.isNew == 1)
        val bgColor = if (item.isNew == 1) com.ralrofen.common.R.color.color_f7f7f7 else com.ralrofen.common.R.color.white
        swipeLayout.setBackgroundColor(context.color(bgColor))
        helper.getView<View>(R.id.llDelete).click {
            // The index comes from the adapter data at click time, not from when the row was
            // bound, so earlier removals do not leave it stale. indexOf gives -1 once the item is
            // gone, and that case calls nothing.
            getAdapter()?.data?.also {
                it.indexOf(item).takeIf { index -> index >= 0 }?.also { index ->
                    onDeleteListener?.invoke(index)
                }
            }
        }

    }

}
