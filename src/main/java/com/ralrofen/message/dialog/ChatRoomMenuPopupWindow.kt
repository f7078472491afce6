/*
 * Builds and shows a bubble popup that points up at a target view and lists chat room titles as
 * tappable rows. Callers add titles with the chained addItem methods and set the selection
 * callback before calling show, because show builds the rows from titleList at that moment. Each
 * row takes its red-dot state from a snapshot of the badge data, and some rows may be hidden
 * depending on a gender config flag and the user's gender. While the popup is open the host
 * Activity's window alpha is 0.9, and the dismiss listener sets it back to 1 before calling
 * onDismissCallback.
 */
package com.ralrofen.message.dialog

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.BadgeEntity
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.bubbleview.BubbleLinearLayout
import com.ralrofen.common.widget.bubbleview.BubblePopupWindow
import com.ralrofen.common.widget.bubbleview.BubbleStyle
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.message.R

/**
 * pageTitles is used only to turn a tapped title back into a position; the rows come from
 * titleList, and selectedPosition is compared against titleList indexes.
 */
class ChatRoomMenuPopupWindow(
    private val context: Context,
    private val targetView: View,
    private val pageTitles: ArrayList<String>,
    private val selectedPosition: Int,
    private val onDismissCallback: () -> Unit
) {
    private val titleList: ArrayList<String> = arrayListOf()
    /**
     * Every buildView call creates a new popup here, and row click handlers read this field when
     * tapped, so they dismiss the popup that was built last.
     */
    private var chatRoomPopupWindow: BubblePopupWindow? = null
    private var onItemSelectedCallback: ((position: Int, title: String) -> Unit)? = null
    fun addItem(title: String) = apply {
        titleList.add(title)
    }

    fun addItem(list: List<String>) = apply {
        titleList.addAll(list)
    }

    fun setItemSelectedCallback(callback: (position: Int, title: String) -> Unit) = apply {
        onItemSelectedCallback = callback
    }

    private fun wrapperView(): LinearLayout {
        // Badge state is read once while the rows are built, so the red dots do not change while
        // the popup stays open; a null value falls back to a default BadgeEntity.
        val badge = BadgeManager.getInstance().badgeLiveData.value ?: BadgeEntity()
        val rootView = LinearLayout(context)
        rootView.orientation = LinearLayout.VERTICAL
        titleList.forEachIndexed { index, title ->
            val view = UIHelper.inflate(rootView.context, R.layout.item_chatroot_title_menu)
            val tip = view.findViewById<View>(R.id.msgTip)
            val clRoot = view.findViewById<View>(R.id.clRoot)
            val tvTitleName = view.findViewById<TextView>(R.id.tv_title_name)
            val ivSelect = view.findViewById<ThemeImageView>(R.id.iv_select)
            // Only the displayed text is swapped to the singular label; the callback and the badge
            // checks still use the original plural title.
            if (title == string(R.string.label_chat_rooms)) {
                tvTitleName.text = string(R.string.label_chat_room)
            } else {
                tvTitleName.text = title
            }
            val str = titleList[index]
            view.click {
                // indexOf returns -1 when the title is not in pageTitles, and duplicate titles all
                // resolve to the first match.
                onItemSelectedCallback?.invoke(pageTitles.indexOf(str), str)
                chatRoomPopupWindow?.dismiss()
            }
            /*匿名聊天室直接隐藏红点*/
            when (title) {
                // Each room label maps to a group key in newMsgGroups, so the ladies row shows its
                // dot only when newMsgGroups contains female_group; a title that matches none of
                // these labels keeps the dot as it was inflated.
                string(R.string.label_anonymous_chat_room) -> {
                    tip.visible(false)
                }
                string(R.string.label_chat_rooms) -> {
                    tip.visible(badge.newMsgGroups.contains("common"))
                }
                string(R.string.label_laddies_chat_room) -> {
                    tip.visible(badge.newMsgGroups.contains("female_group"))
                }
                string(R.string.label_men_chat_room) -> {
                    tip.visible(badge.newMsgGroups.contains("male_group"))
                }
                else -> {

                }
            }
            // This check runs after the when, so its result wins for any title that starts with
            // the topics label; the dot shows if either topic counter is above zero, so counters
            // of 0 and 2 show it.
            if (title.startsWith(string(R.string.label_chat_room_topics_list))) {
                tip.visible(badge.newInJoinedTopicGrp > 0 || badge.newInMyTopicGrp > 0)
            }
            // When the flag is on, the ladies and men rows are shown only to users of the matching
            // gender, and a null user passes 0 to the check; when the flag is off, every row is
            // shown.
            if (rootView.boolean(com.ralrofen.common.R.bool.need_gender_chat_room)) {
                when (title) {
                    string(R.string.label_laddies_chat_room) -> {
                        if (TypeConfig.instance.isFemale(UserManager.getInstance().user?.gender ?: 0)) {
                            clRoot.visible(true)
                        } else {
                            clRoot.visible(false)
                        }
                    }
                    string(R.string.label_men_chat_room) -> {
                        if (TypeConfig.instance.isMale(UserManager.getInstance().user?.gender ?: 0)) {
                            clRoot.visible(true)
                        } else {
                            clRoot.visible(false)
                        }
                    }
                    else -> {
                        clRoot.visible(true)
                    }
                }
            } else {
                clRoot.visible(true)
            }
            // Unselected rows use invisible rather than gone, so the check icon still takes up its
            // space.
            if (selectedPosition == index) {
                ivSelect.visible()
            } else {
                ivSelect.invisible()
            }
            rootView.addView(view)
        }
        return rootView
    }

    private fun buildView() {
        val view = UIHelper.inflate(context, R.layout.layout_chatroom_bubble)
        val bubble = view.findViewById<BubbleLinearLayout>(R.id.popup_bubble_chatroom)
        val frame = bubble.getChildAt(0) as FrameLayout
        frame.addView(wrapperView())
        chatRoomPopupWindow = BubblePopupWindow(view, bubble)
        // The alpha is restored and onDismissCallback runs only when context is an Activity.
        chatRoomPopupWindow?.setOnDismissListener {
            if (context is Activity) {
                val lp = (context as? Activity)?.window?.attributes
                lp?.alpha = 1f
                (context as? Activity)?.window?.attributes = lp
                onDismissCallback.invoke()
            }
        }
        chatRoomPopupWindow?.setPadding(16.dp2Px())
    }

    fun show() {
        // Each call rebuilds the views and the popup, so the popup uses the latest titles and
        // badge state.
        buildView()
        if (context is Activity) {
            val lp = (context as? Activity)?.window?.attributes
            lp?.alpha = 0.9f
            (context as? Activity)?.window?.attributes = lp
        }
        chatRoomPopupWindow?.showArrowTo(
            targetView,
            BubbleStyle.ArrowDirection.Up,
            24
        )
    }

    fun dismiss() {
        chatRoomPopupWindow?.dismiss()
    }
}
