/*
 * Shows three child lists in a swipeable pager under a tab indicator, and keeps a red badge on
 * each tab in step with the badge data from BadgeManager. The view setup registers with the event
 * bus, fills the page list, binds pager and tabs, and then starts the badge observer. A
 * JoinedTopicChatroomEvent switches the visible page.
 */
package com.ralrofen.message.fragment

import android.view.View
import com.ralrofen.common.event.JoinedTopicChatroomEvent
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.chatRoomTabUpdateRedText
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.topicroom.ChatRoomTopicListFragment
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import androidx.viewpager2.widget.ViewPager2
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatRoomTopicClassificationFragment : BaseFragment() {

    private val topView: CustomMasonRecyclerIndicatorView by bind(R.id.topView)
    private val contentVP: ViewPager2 by bind(R.id.vpContent)

    /**
     * Page order here must match titleList and the tab indices 0 to 2 that initBadge and the event
     * index use.
     */
    private val fragmentList = ArrayList<BaseFragment>()
    private val titleList: Array<String> by lazy { arrayOf("ALL", "CREATED", "JOINED") }

    override fun getLayoutResId(): Int = R.layout.fragment_chat_room_topic_classification


    override fun initView(root: View) {
        EventBusHelper.register(this)
        // This must run before bindTitle2Indicator, which receives this list as the pager's pages.
        initFragments()
        contentVP.bindTitle2Indicator(topView,titleList.toList(),fragmentList,childFragmentManager,lifecycle, com.ralrofen.common.R.color.color_1B1B1B, com.ralrofen.common.R.color.color_999999, com.ralrofen.common.R.layout.item_tab_title_fisrt_level_with_scrollbar, selectedFont = com.ralrofen.libs.R.font.hind_medium, normalFont = com.ralrofen.libs.R.font.hind_medium, scrollBarColor = com.ralrofen.common.R.color.white)
        // Badges are bound once the tabs have been laid out
        contentVP.post {
            initBadge()
        }
    }

    private fun initFragments(){
        // The fragment object outlives its view, so clearing stops a recreated view from adding a
        // second set of pages.
        fragmentList.clear()
        fragmentList.add(ChatRoomTopicListFragment())
        fragmentList.add(MyTopicChatroomFragment())
        fragmentList.add(MyJoinedTopicChatroomFragment())
    }

    private fun initBadge() {
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed; each
        // badge update redraws all three tabs.
        BadgeManager.getInstance().badgeLiveData.observe(viewLifecycleOwner) {
            topView.chatRoomTabUpdateRedText(0, it.hasNewMsgInTopicGrp,true)
            topView.chatRoomTabUpdateRedText(1, it.newInMyTopicGrp,true)
            topView.chatRoomTabUpdateRedText(2, it.newInJoinedTopicGrp,true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the register call in initView, so each view lifetime holds one
        // registration.
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onJoinChantRoomEvent(event: JoinedTopicChatroomEvent) {
        // Passing false jumps straight to the page without a scroll animation.
        contentVP.setCurrentItem(event.index,false)
    }
}
