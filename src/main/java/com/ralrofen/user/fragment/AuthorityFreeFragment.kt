/*
 * Shows the privileges page for free members: a list of free features and a list of paid features
 * that leads to the upgrade flow. initView first calls readList, which reads feature titles and
 * descriptions from resource arrays. readList drops paid features that are turned off by boolean
 * resource flags or by the user's gender. Only after that does initView set the header count and
 * give the filled lists to their adapters. PageScrollTopInterface lets a host scroll the page back
 * to the top.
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
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.adapter.AuthorityFreeAdapter
import com.ralrofen.user.adapter.AuthorityGoldAdapter
import com.ralrofen.common.R as CommonR

class AuthorityFreeFragment: BaseFragment(), PageScrollTopInterface {
    override fun getLayoutResId(): Int =R.layout.fragment_authority_free_fragment

    private val rvFree: RecyclerView by bind(R.id.rv_free)
    private val rvGold: RecyclerView by bind(R.id.rv_gold)
    private val privilegeTitle: TextView by bind(R.id.privileges_title)
    private val tvBottomHint:TextView by bind(R.id.tv_bottom_hint)
    private val nsvRoot:NestedScrollView by bind(R.id.nsv_root_free)

    /**
     * Paid features kept after filtering. Its size goes into the header, and this same list object
     * is given to the gold adapter, so it must be filled before initView creates that adapter.
     */
    private var goldDataList = mutableListOf<AuthorityItemBean>()
    /**
     * Free feature titles, in the order the free title array lists them.
     */
    private var freeDataList = mutableListOf<String>()

    override fun initView(root: View) {
        // Must run first, because the header count and both adapters below read the lists it
        // fills.
        readList()
        tvBottomHint.click {
            // 仅非金卡用户跳转升级
            if (UserManager.getInstance().user?.isGold == false) {
                // The comparison with false means nothing happens for gold members, and nothing
                // happens when no user is loaded.
                goUpgrade(source = "MY_Privilege_Upgrade_Now")
            }
        }
        // Reads the count after filtering: if the title array holds 20 entries and readList drops
        // 3, the header shows 17.
        privilegeTitle.text = string(R.string.privileges_for_premium_members_only, goldDataList.size)
        rvFree.addLinearItemDecoration(space = 16.dp2Px(), isAdaptiveLayoutDirection = true, verticalItemDecoration = true)
        rvFree.adapter = AuthorityFreeAdapter(R.layout.item_authority_free_in_free,freeDataList)
        rvGold.adapter = AuthorityGoldAdapter(R.layout.item_authority_gold_in_free, goldDataList).apply {
            // Unlike the bottom hint, tapping a paid feature always opens the upgrade flow,
            // without checking gold status.
            setOnItemClickListener { _, _, _ ->  goUpgrade(source = "MY_Privilege_Upgrade_Now") }
        }
        rvGold.addLinearItemDecoration(false, 32.dp2Px(), verticalItemDecoration = true)
    }

    /**
     * Fills both lists from resources. The three nested ifs let an entry through only when the
     * video, chat room or draft bottle flag is on, or when the title is not that feature's title.
     * The continues that follow drop further disabled features.
     */
    private fun readList(){
        //免费
        val freeTitles = resources.obtainTypedArray(R.array.authority_item_free_title)
        for (index in 0 until freeTitles.length()) {
            val intPriority = freeTitles.getString(index)
            // Null entries are skipped rather than added.
            intPriority?.let { freeDataList.add(it) }
        }
        //付费
        val goldTitle = resources.obtainTypedArray(CommonR.array.authority_item_title)
        // Descriptions are paired with titles by index, so both arrays must list features in the
        // same order.
        val goldContent = resources.obtainTypedArray(CommonR.array.authority_item_content)
        for (index in 0 until goldTitle.length()) {
            val type = goldTitle.getString(index)
            // The certified item is dropped only when income verification is off and the user
            // counts as female. With no user loaded, gender falls back to 0 before isFemale is
            // asked.
            if (string(CommonR.string.authority_item_title_certified_me) == type
                && !boolean(CommonR.bool.app_need_verify_income)){  // 只对男性支持VIP认证
                if (TypeConfig.getInstance().isFemale(UserManager.getInstance().user?.gender?:0)) {
                    continue
                }
            }
            //屏蔽视频聊天功能
            if(boolean(CommonR.bool.need_video_chat) ||
                type != string(CommonR.string.authority_item_title_video)){
                //屏蔽聊天室
                if(boolean(CommonR.bool.need_chat_room) ||
                    type != string(CommonR.string.authority_item_title_chat_room)){
                    //屏蔽漂流瓶
                    if(boolean(CommonR.bool.has_bottle_draft) ||
                        type.equals(string(CommonR.string.authority_item_title_draft_bottle),true).not()
                    ){
                        //屏蔽直播
                        if(!(boolean(CommonR.bool.new_live_support) && !boolean(CommonR.bool.free_live_support)) &&
                            type.equals(string(CommonR.string.authority_item_title_live_support))){
                            // The live item is kept only when new_live_support is on and
                            // free_live_support is off; every other combination drops it. This
                            // title match is case-sensitive, while several checks below ignore
                            // case.
                            continue
                        }
                        // 屏蔽手势锁
                        if(!boolean(CommonR.bool.app_has_pattern_lock) &&
                            type.equals(string(CommonR.string.authority_item_title_pattern_lock),true)
                        ){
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
                        if(string(CommonR.string.authority_item_title_cartoon) == type && !boolean(CommonR.bool.has_cartoon_feature)){
                            continue
                        }
                        // 屏蔽白银版本的漂流瓶
                        if(!boolean(CommonR.bool.has_bottle_draft) &&
                            type.equals(string(CommonR.string.authority_item_title_draft_bottle),true)){
                            continue
                        }
                        // 屏蔽匿名聊天
                        if(!boolean(CommonR.bool.need_anonymous_browse_profiles) && string(CommonR.string.authority_item_title_anonymous_chats)==type){
                            continue
                        }
                        // 屏蔽聊天室话题
                        if(!boolean(CommonR.bool.need_chat_room_topics) &&
                            type.equals(string(CommonR.string.authority_item_title_topic_chatroom),true)
                        ){
                            continue
                        }
                        //屏蔽聊天皮肤
                        if(!boolean(CommonR.bool.app_has_chat_background_theme) &&
                            type.equals(string(CommonR.string.authority_item_title_select_chat_themes),true)
                        ){
                            continue
                        }
                        //抹除
                        if(!boolean(CommonR.bool.need_discreet_app_icons) &&
                            type.equals(string(CommonR.string.authority_item_title_discreet_app_icons),true)
                        ){
                            continue
                        }
                        //自定义相册
                        if(!boolean(CommonR.bool.has_custom_album) &&
                            type.equals(string(CommonR.string.authority_item_title_custom_album),true)
                        ){
                            continue
                        }
                        // The bean is built before the emptiness check but added only when the
                        // title is neither null nor empty, so blank titles never reach the
                        // adapter.
                        val bean = AuthorityItemBean(type, goldContent.getString(index))
                        if (!TextUtils.isEmpty(type)) {
                            goldDataList.add(bean)
                        }
                    }
                }
            }
        }
        // Recycled only here, after every read and after any continue, since a TypedArray must not
        // be read once recycled.
        freeTitles.recycle()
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
