/*
 * Shows the profile user's friendly-joke text, with a count in the label, and hides the row when
 * the text is empty. A tap opens the friendly jokes route with the user's id, name and JSON. Both
 * convert overloads run the same full bind, so a payload refresh from notifyFriendlyJoke redraws
 * everything. When the viewed user is blocked and is not the viewer, the navigation is handed to
 * the callback set by setUnblockCallback instead of running directly.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.R

class UserProfileFriendlyJokesProvider : BaseItemProvider<Any>() {

    /**
     * Receives the navigation action for a blocked user and decides whether to run it. While this
     * is null, tapping a blocked user's row does nothing.
     */
    private var unblock : ((Function0<Unit>) -> Unit)? = null
    override val itemViewType: Int
        get() = "23".toInt()
    override val layoutId: Int
        get() = R.layout.item_profile_friendly_jokes

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val tvLabel = helper.getView<TextView>(R.id.tv_label_joke)
        val tvContent = helper.getView<ExpandableTextView>(R.id.tv_content_joke)
        initFriendlyJoke(user, tvContent, tvLabel, helper)
    }

    /**
     * Payloads are ignored, so a partial refresh costs as much as a full bind.
     */
    override fun convert(helper: BaseViewHolder, item: Any, payloads: List<Any>) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val tvLabel = helper.getView<TextView>(R.id.tv_label_joke)
        val tvContent = helper.getView<ExpandableTextView>(R.id.tv_content_joke)
        initFriendlyJoke(user, tvContent, tvLabel, helper)
    }

    private fun initFriendlyJoke(
        user: UserEntity,
        tvContent: ExpandableTextView,
        tvLabel: TextView,
        helper: BaseViewHolder
    ) {
        // The count is appended only when it is non-zero. For example, a count of 3 gives the
        // label followed by " (3)".
        tvLabel.text =
            string(com.ralrofen.common.R.string.edit_profile_friendly_jokes) + if (user.friendlyJokeCnt == 0) "" else " (${user.friendlyJokeCnt})"
        val content = replaceBlankLeaveOne(user.friendlyJoke, "\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // originalText is set only in this branch, so a hidden recycled row keeps its earlier
            // text.
            tvContent.originalText = content
        } else {
            helper.itemView.layoutParams.height = 0
        }
        // The listener is replaced on every bind, so it always captures the user from the current
        // bind.
        helper.itemView.click {
            // The viewer's own profile is never treated as blocked. If no one is logged in, the id
            // comparison is against null, so a blocked user stays blocked.
            val isBlock = user.isBlocked && (user.userId != UserManager.instance.user?.userId)
            if (isBlock){
                val u = user
                unblock?.invoke {
                    go("/tabAppCenter/user_friendly_jokes", context){
                        withInt("key_profile_id", u.userId.toInt())
                        withString("key_title_name", u.username)
                        withString("user_info", JsonUtil.toJson(u))
                    }
                }
            }else{
                val u = user
                go("/tabAppCenter/user_friendly_jokes", context){
                    withInt("key_profile_id", u.userId.toInt())
                    withString("key_title_name", u.username)
                    withString("user_info", JsonUtil.toJson(u))
                }
            }
        }
    }

    /**
     * Targets the first item equal to "23", which reaches the payload convert overload.
     */
    fun notifyFriendlyJoke() {
        getAdapter()?.let { adapter ->
            val index =
                adapter.data.indexOfFirst { it == "23" }
            adapter.notifyItemChanged(index, "23")
        }
    }

    /**
     * Passing null clears the callback.
     */
    fun setUnblockCallback(unblock : (((() -> Unit)) -> Unit)?){
        this.unblock = unblock
    }
}
