/*
 * Binds one notification row of view type 0. The row shows an avatar and one line that joins the
 * sender's name with an action phrase picked by notification type. It also shows an optional blog
 * title, the time and unread styling. The delete area reports the row's current index in the
 * adapter data through onDeleteListener.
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
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.notification.R

class NotificationInteractiveProvider(private val onDeleteListener: ((Int) -> Unit)? = null) :
    BaseItemProvider<Notification>() {

    override val itemViewType = 0
    override val layoutId = R.layout.item_notification_interactive

    override fun convert(helper: BaseViewHolder, item: Notification) {
        val ivAvatar: ImageView = helper.getView(R.id.iv_avatar)
        val ivDot: ImageView = helper.getView(R.id.iv_dot)
        val tvUsername: TextView = helper.getView(R.id.tv_username)
        val tvTime: TextView = helper.getView(R.id.tv_time)
        val tvContent: TextView = helper.getView(R.id.tv_content)
        val swipeLayout: ConversationSwipeMenuLayout = helper.getView(R.id.swipe_layout)
        // A hidden sender shows hidden_circle, a different drawable from the one the
        // anonymous-request provider uses. Placeholder and error both use svg_man_circle.
        ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
            "option_circle",
            placeholder = com.ralrofen.common.R.drawable.svg_man_circle,
            error = com.ralrofen.common.R.drawable.svg_man_circle,
            radius = 5.dp2Px(helper.itemView.context),
        )
        // Text shown after the username, chosen by notification type
        val username = when (item.type) {
            // Type 9 and any type not listed show descr unchanged.
            9 -> item.descr
            10 -> "liked your moment!"
            11 -> "commented on your moment!"
            17 -> "posted a new blog."
            18 -> "liked your blog!"
            19 -> "commented on your blog"
            20 -> "replied to your comment."
            // Removes every occurrence of "someone", ignoring case. For example, "someone visited
            // you" becomes " visited you", keeping the leading space.
            30 -> item.descr.replace("someone", "", true)
            34 -> "comment on your pet photo!"
            35 -> "liked your pet photo!"
            37 -> item.descr.replace("Check it out now!", "", true)
            38 -> "set a special chat wallpaper for you! Check and talk now."
            40 -> "answered your questions!"
            else -> item.descr
        }
        val name = StringUtils.deleteSugar(item.username)
        // Example: name user1 with type 10 gives "user1 liked your moment!". A name equal to
        // support, in any case, drops the name and shows only the phrase.
        val newDescr = if (name.equals("support", true)) {
            username
        } else {
            "$name $username"
        }
        tvUsername.text = newDescr

        if (item.needHidden()) {
            tvUsername.setTextColor(tvUsername.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvUsername.setTextColor(tvUsername.color(com.ralrofen.libs.R.color.text_theme))
        }
        // Only type 17 shows the second line, such as "Blog: My trip". Every other type hides it
        // with gone, which also removes its space.
        if (item.type == 17) {
            tvContent.text = "Blog: ${item.blogTitle}"
            tvContent.visible()
        } else {
            tvContent.gone()
        }
        tvTime.text = DateUtils.getPastTimeForNotification(item.created)
        // isNew 1 marks the row unread: the dot is visible and the background is color_f7f7f7.
        // Otherwise the background is white.
        ivDot.visible(item.isNew == 1)
        val bgColor = if (item.isNew == 1) com.ralrofen.common.R.color.color_f7f7f7 else com.ralrofen.common.R.color.white
        swipeLayout.setBackgroundColor(context.color(bgColor))
        helper.getView<View>(R.id.llDelete).click {
            // This is the same click-time lookup as the anonymous-request provider, skipped when
            // indexOf gives -1.
            getAdapter()?.data?.also {
                it.indexOf(item).takeIf { index -> index >= 0 }?.also { index ->
                    onDeleteListener?.invoke(index)
                }
            }
        }
    }

    /**
     * Builds a two-part line: username in the text_theme colour, then a space and content with no
     * colour set.
     */
    private fun setString(username: String, content: String, view: TextView) {
        val color1 = context.color(com.ralrofen.common.R.color.text_theme)
        view.buildSpannableString {
            addText(username) {
                setColor(color1)
            }
            addText(" $content")
        }
    }

}
