/*
 * Hosts two topic-chatroom lists, the rooms the user created and the rooms the user joined, as
 * pages of a ViewPager2 tied to a tab indicator. initView sets up the toolbar, builds the
 * fragments and binds titles and fragments to the indicator before it starts observing badge
 * counts. Titles and fragments are paired by index, so tab 0 is CREATED and tab 1 is JOINED.
 */
package com.ralrofen.message.activity

import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.chatRoomTabUpdateRedText
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.message.R
import com.ralrofen.message.fragment.MyJoinedTopicChatroomFragment
import com.ralrofen.message.fragment.MyTopicChatroomFragment

@Route(path = "/message/classificationActivity")
class ChatRoomTopicClassificationActivity : BaseActivity() {
    private val topView: CustomMasonRecyclerIndicatorView by bind(R.id.topView)
    private val contentVP: ViewPager2 by bind(R.id.vpContent)
    /**
     * Cleared before it is refilled in initFragments, so a repeated initView cannot leave more
     * pages than titles.
     */
    private val fragmentList = ArrayList<BaseFragment>()
    private val titleList: Array<String> by lazy {
        arrayOf("CREATED", "JOINED")
    }

    override fun getLayoutId(): Int = R.layout.activity_chat_room_topic_classification

    override fun initView() {
        val toolbar = getToolbar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center("MY TOPIC CHATROOMS")

        initFragments()
        contentVP.bindTitle2Indicator(
            topView,
            titleList.toList(),
            fragmentList,
            supportFragmentManager,
            lifecycle,
            tabLayoutId = com.ralrofen.common.R.layout.item_tab_title_fisrt_level_with_scrollbar
        )

        // Deferred with post, so badge observation starts after the indicator tabs have been bound
        // rather than during initView.
        contentVP.post {
            initBadge()
        }

    }

    private fun initFragments() {
        fragmentList.clear()
        fragmentList.add(MyTopicChatroomFragment())
        fragmentList.add(MyJoinedTopicChatroomFragment())
    }

    private fun initBadge() {
        BadgeManager.getInstance().badgeLiveData.observe(this) {
            // Indexes 0 and 1 must match the order of fragmentList and titleList; each LiveData
            // emission refreshes both tab counts.
            topView.chatRoomTabUpdateRedText(0, it.newInMyTopicGrp, true)
            topView.chatRoomTabUpdateRedText(1, it.newInJoinedTopicGrp, true)
        }
    }
}
