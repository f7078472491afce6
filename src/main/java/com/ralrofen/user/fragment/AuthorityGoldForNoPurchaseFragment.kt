/*
 * Shows a list of paid features; tapping an item or the bottom hint opens the upgrade flow for
 * users who are not gold members. initView calls readList, which rebuilds goldDataList from the
 * shared title and description arrays. readList drops features turned off by boolean resource
 * flags or by the user's gender. Only then does initView set the title count and create the
 * adapter with that list. PageScrollTopInterface lets a host scroll the page back to the top.
 */
package com.ralrofen.user.fragment

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.PageScrollTopInterface
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.adapter.AuthorityGoldAdapter
import com.ralrofen.common.R as CommonR

class AuthorityGoldForNoPurchaseFragment: BaseFragment(), PageScrollTopInterface {
    override fun getLayoutResId(): Int = R.layout.fragment_authority_gold_for_no_purchase

    private val rvGold: RecyclerView by bind(R.id.rv_gold)
    private val tvTitle:TextView by bind(R.id.tv_title)
    private val tvBottomHint:TextView by bind(R.id.tv_bottom_hint)
    private val nsvRoot:NestedScrollView by bind(R.id.nsv_root_gold)


    override fun initView(root: View) {
        // All-caps is set on the view, so any title text shown is upper-cased.
        tvTitle.isAllCaps = true
        val user = UserManager.getInstance().user
        // A missing user counts as not gold, so the count title is shown in that case too.
        val userIsGold = user?.isGold ?: false
        //根据等级显示不同的权益描述
        readList()
        if(!userIsGold){
            // Set only for non-gold users; gold users keep whatever text the layout provides. With
            // 12 features left after filtering, the count formatted here is 12.
            tvTitle.text = string(R.string.label_privileges_tip,goldDataList.size)
        }
        tvBottomHint.click {
            // 仅非金卡用户跳转升级
            if (UserManager.getInstance().user?.isGold == false) {
                // The user is checked again at tap time, so a user who became gold after the page
                // was built is not sent to upgrade. No loaded user also means no jump.
                goUpgrade(source = "MY_Privilege_Upgrade_Now")
            }
        }
        rvGold.adapter = AuthorityGoldAdapter(R.layout.item_authority_gold_in_gold,goldDataList).apply {
            // Item taps use the same tap-time gold check as the bottom hint.
            setOnItemClickListenerEx { _, _, _ ->
                if (UserManager.getInstance().user?.isGold == false) {
                    goUpgrade(source = "MY_Privilege_Upgrade_Now")
                }
            }
        }
    }

    /**
     * Declared after initView but initialized at construction, so it exists before initView runs.
     * readList reassigns it rather than clearing it.
     */
    private var goldDataList  = ArrayList<AuthorityItemBean>()

    /**
     * Filters like the free page's gold list, with three differences: the chat room check wraps
     * the video check, a custom winks item is also filtered, and the chat room topic title is
     * matched case-sensitively. An entry passes the nested ifs when the chat room, video or draft
     * bottle flag is on, or when its title is not that feature's title.
     */
    private fun readList() {
        goldDataList = arrayListOf()
        val goldTitle = resources.obtainTypedArray(CommonR.array.authority_item_title)
        val goldContent = resources.obtainTypedArray(CommonR.array.authority_item_content)
        for (index in 0 until goldTitle.length()) {
            val type = goldTitle.getString(index)
            if (string(CommonR.string.authority_item_title_certified_me) == type
                && !boolean(CommonR.bool.app_need_verify_income)){  // 只对男性支持VIP认证
                // The certified item is dropped only when income verification is off and the user
                // is female. Gender 0 is used when no user is loaded.
                if (TypeConfig.getInstance().isFemale(UserManager.getInstance().user?.gender?:0)) {
                    continue
                }
            }
            //屏蔽聊天室
            if(boolean(CommonR.bool.need_chat_room) ||
                type != string(CommonR.string.authority_item_title_chat_room)) {
                //屏蔽视频聊天功能
                if(boolean(CommonR.bool.need_video_chat) ||
                    type != string(CommonR.string.authority_item_title_video)){
                    //屏蔽漂流瓶
                    if(boolean(CommonR.bool.has_bottle_draft) ||
                        type.equals(string(CommonR.string.authority_item_title_draft_bottle),true).not() ){
                        //屏蔽直播
                        if(!(boolean(CommonR.bool.new_live_support) && !boolean(CommonR.bool.free_live_support)) &&
                            type.equals(string(CommonR.string.authority_item_title_live_support))){
                            // The live item survives only when new_live_support is on and
                            // free_live_support is off. Its title match is case-sensitive.
                            continue
                        }
                        // 屏蔽顾问
                        if(string(CommonR.string.authority_item_title_live_std_counsellor) == type && !boolean(CommonR.bool.need_live_std_tag)){
                            continue
                        }
                        // 屏蔽和有为在一起
                        if(string(CommonR.string.authority_item_title_filter_living_with) == type && !boolean(CommonR.bool.need_living_with)){
                            continue
                        }
                        // 屏蔽Winks
                        if (string(CommonR.string.authority_item_title_customized_winks) == type && !boolean(CommonR.bool.app_has_custom_wink)){
                            // The winks item is hidden unless the app_has_custom_wink flag is on.
                            continue
                        }
                        // 屏蔽卡通
                        if(string(CommonR.string.authority_item_title_cartoon) == type && !boolean(CommonR.bool.has_cartoon_feature)){
                            continue
                        }
                        // 屏蔽白银版本的漂流瓶
                        if(!boolean(CommonR.bool.has_bottle_draft) &&
                            type.equals(string(CommonR.string.authority_item_title_draft_bottle),true)){
                            continue
                        }
                        // 屏蔽手势锁
                        if(!boolean(CommonR.bool.app_has_pattern_lock) &&
                            type.equals(string(CommonR.string.authority_item_title_pattern_lock),true)
                        ){
                            continue
                        }
                        // 屏蔽匿名聊天
                        if(!boolean(CommonR.bool.need_anonymous_browse_profiles) && string(CommonR.string.authority_item_title_anonymous_chats)==type){
                            continue
                        }
                        // 屏蔽聊天室话题
                        if(!boolean(CommonR.bool.need_chat_room_topics) && string(CommonR.string.authority_item_title_topic_chatroom) == type){
                            continue
                        }
                        //屏蔽聊天皮肤
                        if(!boolean(CommonR.bool.app_has_chat_background_theme) &&
                            type.equals(string(CommonR.string.authority_item_title_select_chat_themes),true)
                        ){
                            continue
                        }
                        //屏蔽抹除
                        if(!boolean(CommonR.bool.need_discreet_app_icons) &&
                            type.equals(string(CommonR.string.authority_item_title_discreet_app_icons),true)
                        ){
                            continue
                        }
                        //屏蔽自定义相册
                        if(!boolean(CommonR.bool.has_custom_album) &&
                            type.equals(string(CommonR.string.authority_item_title_custom_album),true)
                        ){
                            continue
                        }

                        // Added only when the title is neither null nor empty. The description
                        // comes from the same index of the content array.
                        val bean = AuthorityItemBean(type, goldContent.getString(index))
                        if (!TextUtils.isEmpty(type)) {
                            goldDataList.add(bean)
                        }
                    }
                }
            }
        }
        // Recycled after the loop, so entries skipped with continue still let both arrays be
        // released.
        goldTitle.recycle()
        goldContent.recycle()
    }

    fun scrollToTop(){
        // Scrolls the page's NestedScrollView to its origin; onScrollTop delegates here.
        nsvRoot.scrollTo(0,0)
    }

    override fun onScrollTop() {
        scrollToTop()
    }

}
