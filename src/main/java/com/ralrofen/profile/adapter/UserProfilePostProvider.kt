/*
 * Binds the "view all posts" row of a user profile, reading the profiled user from the owning
 * adapter, so that adapter must be a UserProfileBaseAdapter or the cast fails. A tap on a blocked
 * user who is not the signed-in user goes to the unblock callback; any other tap routes to the
 * user's moment list with id, name and a blog flag. The label joins resource strings, chosen by
 * boolean resource switches, with ", ". The row is collapsed to zero height when the user has no
 * posts.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.string
import com.ralrofen.profile.R
import java.util.Locale

class UserProfilePostProvider : BaseItemProvider<Any>() {
    override val itemViewType = "32".toInt()
    override val layoutId = R.layout.item_profile_posts
    /**
     * Receives a lambda that shows the success toast; when or whether that lambda runs is up to
     * the callback.
     */
    private var unblock: ((() -> Unit) -> Unit)? = null

    fun setUnblockCallback(callback: ((() -> Unit) -> Unit)?) {
        unblock = callback
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val tvViewAllPost = helper.getView<TextView>(R.id.tv_label_posts)
        listOf(tvViewAllPost).clicks {
            // Compared against the signed-in user, so a user viewing their own profile always
            // navigates.
            if (user.isBlocked && user.userId != UserManager.instance.user?.userId) {
                unblock?.invoke {
                    ToastUtils.textToast(
                        string(com.ralrofen.common.R.string.label_unblocked_tips).uppercase(Locale.ROOT),
                        level = ToastUtils.TOAST_LEVEL_SUCCESS
                    )
                }
            } else {
                go("/moment/userMoment", context) {
                    withInt("key_profile_id", user.userId.toInt())
                    withString("key_title_name", user.username)
                    withBoolean("key_go_to_blog", false)
                }
            }
        }

        // With both switches on, this yields four entries joined as "moments, blogs, videos, Fun
        // Parties and Events", using the resource texts.
        fun postsText(): String {
            val types = mutableListOf<String>()
            types.add(string(R.string.label_my_moments_tips))
            if (boolean(com.ralrofen.common.R.bool.app_has_blog)) {
                types.add(string(com.ralrofen.common.R.string.blogs_upper))
            }
            if (boolean(com.ralrofen.common.R.bool.moment_need_video_tab)) {
                types.add(string(com.ralrofen.common.R.string.videos))
            }
            types.add("Fun Parties and Events")
            return if (types.isEmpty()) {
                ""
            } else if (types.size == 1) {
                types[0]
            } else {
                val commaText = types.joinToString()
                val lastComma = commaText.lastIndexOf(",")
                commaText
            }
        }
        // The height is set in both branches because views are recycled; a row collapsed once
        // would otherwise stay at zero height.
        if (postsText().isNotEmpty() && user.hasAnyPost()) {
            tvViewAllPost.text = postsText()
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }
}
