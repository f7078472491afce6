/*
 * Builds the item list for one screen from two string arrays read in parallel, one of titles and
 * one of contents. Each title is checked against a set of known title strings. When its boolean
 * feature flag turns that feature off, the entry is left out. One entry also depends on the
 * current user's gender. Titles that match no known string are always kept, unless they are empty.
 */
package com.ralrofen.common.util

import android.content.res.Resources
import android.text.TextUtils
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string

object AuthorityUtils {

    /**
     * Returns a new list on each call, in array order. Skipped entries leave no gap, so list
     * positions do not match array indexes.
     */
    fun getAuthorityList(resources: Resources): MutableList<AuthorityItemBean> {
        val list = ArrayList<AuthorityItemBean>()
        val titles =
            resources.obtainTypedArray(R.array.authority_item_title)
        val contents =
            resources.obtainTypedArray(R.array.authority_item_content)
        val min = 0
        // Only the titles array sets the loop length, so the contents array must hold at least as
        // many entries in the same order.
        val max: Int = titles.length()
        for (i in min until max) {
            // A null title is skipped without adding anything.
            titles.getString(i)?.let {
                // Stays false when no branch matches, so unknown titles are kept by default.
                var isJump = false
                when (it) {
                    string(R.string.authority_item_title_video) -> {
                        //视频聊天
                        isJump = !boolean(R.bool.need_video_chat)
                    }
                    string(R.string.authority_item_title_draft_bottle) -> {
                        //瓶子草稿
                        isJump = !boolean(R.bool.has_bottle_draft)
                    }
                    // The entry is hidden only when income verification is off and the user is
                    // female; with no logged-in user the gender falls back to 0.
                    string(R.string.authority_item_title_certified_me) -> {
                        //验证我是
                        isJump = !boolean(R.bool.app_need_verify_income) &&
                                TypeConfig.getInstance().isFemale(
                                    UserManager.getInstance().user?.gender ?: 0
                                )
                    }
                    string(R.string.authority_item_title_chat_room) -> {
                        //聊天大厅
                        isJump = !boolean(R.bool.need_chat_room)
                    }
                    string(R.string.authority_item_title_live_std_counsellor) -> {
                        //直播咨询师
                        isJump = !boolean(R.bool.need_live_std_tag)
                    }
                    string(R.string.authority_item_title_filter_living_with) -> {
                        //住房筛选
                        isJump = !boolean(R.bool.need_living_with)
                    }
                    string(R.string.authority_item_title_cartoon) -> {
                        isJump = !boolean(R.bool.has_cartoon_feature)
                    }
                    string(R.string.authority_item_title_anonymous_chats) -> {
                        //匿名聊天
                        isJump = !boolean(R.bool.need_anonymous_browse_profiles)
                    }
                    // Inverted compared with the other branches. With free_live_support false and
                    // new_live_support true, isJump is false and the entry is shown; any other
                    // combination hides it.
                    string(R.string.authority_item_title_live_support) -> {
                        //直播资源
                        isJump = boolean(R.bool.free_live_support) ||
                                !boolean(R.bool.new_live_support)
                    }
                    string(R.string.authority_item_title_pattern_lock) -> {
                        //九宫格
                        isJump = !boolean(R.bool.app_has_pattern_lock)
                    }
                    string(R.string.authority_item_title_select_chat_themes) -> {
                        //聊天主题
                        isJump = !boolean(R.bool.app_has_chat_background_theme)
                    }
                    string(R.string.authority_item_title_topic_chatroom) -> {
                        isJump = !boolean(R.bool.need_chat_room_topics)
                    }
                    string(R.string.authority_item_title_discreet_app_icons) -> {
                        //隐私图标
                        isJump = !boolean(R.bool.need_discreet_app_icons)
                    }
                    string(R.string.authority_item_title_custom_album) -> {
                        //自定义相册
                        isJump = !boolean(R.bool.has_custom_album)
                    }
                }
                if (!isJump) {
                    // Title and content are paired by the same index i.
                    val mItem = AuthorityItemBean(
                        it,
                        contents.getString(i)
                    )
                    // An empty title is dropped even when its feature is enabled.
                    if (!TextUtils.isEmpty(it)) list.add(mItem)
                }
            }
        }
        // Both arrays are released only after the loop, because the TypedArrays cannot be read
        // once recycled.
        titles.recycle()
        contents.recycle()
        return list
    }

}
