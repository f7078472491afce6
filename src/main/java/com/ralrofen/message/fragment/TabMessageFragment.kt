/*
 * Builds the messages tab: a ViewPager2 whose pages are a conversation list, chat rooms enabled by
 * boolean resources, an optional topic-classification page, and heavy topic rooms fetched later,
 * paired with a custom indicator. The fragments and pageTitles lists are kept index-aligned;
 * initFragments fills them, bindTitle2Indicator reads them, and getHeavyTopicRooms appends to
 * both. Only indicator items 0 and 1 are shown, and item 1 is a dropdown slot whose text is
 * rewritten to whichever later page is selected. Badge data, EventBus events and PageManger
 * sub-page routes drive red marks, the notification badge, the topic count in the title and page
 * switches.
 */
package com.ralrofen.message.fragment

import android.animation.ArgbEvaluator
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.airbnb.lottie.LottieAnimationView
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.badgeview.QBadgeView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.BadgeEntity
import com.ralrofen.common.data.entity.ChatRoomTopicCountEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.ChangeGenderEvent
import com.ralrofen.common.event.TopicRoomDismissEvent
import com.ralrofen.common.event.TopicRoomEditEvent
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.chatRoomTabUpdateRedText
import com.ralrofen.common.extend.updateTabMessageUnread
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.MainTabClickNotification
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.message.R
import com.ralrofen.message.dialog.ChatRoomMenuPopupWindow
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.ReceiveChatRoomMsgEvent
import com.ralrofen.message.net.ChatApiService
import com.shizhefei.view.indicator.Indicator

import kotlin.math.max
import kotlin.properties.Delegates.observable

import ok.WsManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * This route string is the same value the mainPage observers in initView compare against, so this
 * tab reacts only when it is the active main page.
 */
@Route(path = "/message/messageTab")
@Suppress("LocalVariableName")
class TabMessageFragment : BaseFragment() {
    override fun getLayoutResId(): Int {
        return R.layout.fragment_tab_message
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, not just the first creation.
        AnalysisHelper.logEvent("Messages_Page_View")
    }

    private val vpContent by bind<ViewPager2>(R.id.vp_content)
    private val chatIndicator by bind<CustomMasonRecyclerIndicatorView>(R.id.chat_indicator)
    /**
     * Notification-center entry; showHideRightIcon switches its width between 40dp and 0 so it
     * only takes space on page 0.
     */
    private val ivTopMessage by bind<LottieAnimationView>(R.id.ivMessageTopRightIcon)
    private val ivTopicSearch by bind<ImageView>(R.id.ivTopicSearch)
    private val ivMoreChatRoom by bind<ImageView>(R.id.ivMoreChatroom)

    // fragments都放到这个里面
    private val fragments = ArrayList<BaseFragment>()
    /**
     * Parallel to fragments, so index i here names the page at index i there. Titles double as
     * page identity: most logic picks a room by comparing or prefix-matching these strings. The
     * topic entry may carry a count suffix such as "(12)".
     */
    private val pageTitles = ArrayList<String>()

    /**
     * Index of the indicator item used as the dropdown slot. Its text is rewritten to the selected
     * page's title, and the popup menu lists pageTitles from this index onward.
     */
    private val chatRootMenuOffset = 1
    /**
     * Kept so an open popup can be dismissed before a new one is built on the next click.
     */
    private var chatRoomMenuPopupWindow: ChatRoomMenuPopupWindow? = null
    /**
     * Arrow inside indicator item 1. It is looked up in a post after layout, so it stays null
     * until then; every use goes through ?. for that reason.
     */
    private var indicatorArrow: ThemeImageView? = null
    /**
     * Created in initToolBar. initView calls that before initViewPager, and any earlier access
     * would throw.
     */
    private lateinit var topMessageBadgeView: QBadgeView
    /**
     * These four are assigned only when their boolean resource is enabled in initFragments.
     * receiveChatRoomMsgEvent and onPageSelected check isInitialized before using them.
     */
    private lateinit var chatRoomFragment: ChatRoomCommonFragment
    private lateinit var anonymousRoomFragment: ChatRoomAnonymousFragment
    private lateinit var chatRoomFemaleFragment: ChatRoomFemaleFragment
    private lateinit var chatRoomMaleFragment: ChatRoomMaleFragment
    private lateinit var conversationFragment: ConversationAndUnreadMessageFragment
    /**
     * Updated only by onPageSelected, and used as an index into both pageTitles and fragments.
     */
    private var currentPosition = 0

    // 原始的群聊页面的数量，剩下的是话题房间的热聊页面
    private var originalRoomSize: Int = 0
    /**
     * Base topic label. Prefix checks against it still find the topic page after a count suffix
     * has been appended.
     */
    private val topicTitle = string(R.string.label_chat_room_topics_list)
    /**
     * Base label plus getCountStr(). onPageSelected compares against it by exact equality, so it
     * must match the string stored in pageTitles.
     */
    private var topicTitleWithNumber = string(R.string.label_chat_room_topics_list)

    /**
     * Holds the count text set by changeTopicCount: "" when the count is zero or less, otherwise
     * the digits. The initial "0" makes getCountStr return an empty suffix.
     */
    private var listenerTopicsCountProperty: String by observable("0") { _, _, _ ->
    }
    /**
     * Last raw count received from the server.
     */
    private var currentTopicCount = 0
    /**
     * Time of the last count request in milliseconds. getChatRoomTopicsCount skips any call within
     * 3000 ms of it.
     */
    private var requestTopicsCountTime = 0L

    /**
     * Call order matters. initToolBar creates the badge that showHideRightIcon uses, and
     * initFragments fills the lists before initViewPager binds adapters that read them. Heavy
     * rooms are requested last, and their pages are appended when the response arrives.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        initRightIcon()
        initIndicatorView()
        initToolBar()
        initFragments()
        initViewPager()
        getHeavyTopicRooms()
        // Route requests from elsewhere are mapped to pages here. Anonymous, male and female pages
        // are found by title; max(..., 0) turns a missing title (-1) into page 0.
        PageManger.getInstance().subPage.observe(this) {
            // 不是当前主页面走了to发送的
            if (PageManger.getInstance().mainPage.value != "/message/messageTab") return@observe
            // Set for every route that reaches this point, including routes that match no branch
            // below.
            PageManger.getInstance().isConversationTab.value = true
            when (it) {
                "/message/chat_room_common" -> {
                    changeIndicatorToChatRoom()
                }
                "/common/chat_topic_room_list" -> {
                    changeIndicatorToTopic()
                }
                "/message/chat_room_anonymous" -> {
                    vpContent.currentItem = max(pageTitles.indexOf(string(R.string.label_anonymous_chat_room)), 0)
                }
                "/message/male_chatroom" -> {
                    vpContent.currentItem = max(pageTitles.indexOf(string(R.string.label_men_chat_room)), 0)
                }
                "/message/female_chatroom" -> {
                    vpContent.currentItem = max(pageTitles.indexOf(string(R.string.label_laddies_chat_room)), 0)
                }
                "/message/conversation" -> {
                    vpContent.currentItem = 0
                }
            }
        }
        vpContent.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                currentPosition = position
                // chatRoomFragment exists only when need_chat_room is on. isAdded ensures its
                // editText can be used before the keyboard is hidden.
                if (this@TabMessageFragment::chatRoomFragment.isInitialized && chatRoomFragment.isAdded) {
                    hiddenInputMethod(requireContext(), chatRoomFragment.editText)
                }
                showHideRightIcon()
                // Page 0 gets the notification animation. Later pages send a join request for the
                // room whose title matches.
                if (position == 0) {
                    ivTopMessage.setAnimation("notification_right.json")
                } else {
                    // The when compares whole titles. Heavy-room titles match no branch, and the
                    // topic page matches only if its stored title equals topicTitleWithNumber
                    // exactly.
                    if (position < pageTitles.size) {
                        pageTitles[position].apply {
                            when (this) {
                                string(R.string.label_chat_rooms) -> {
                                    joinChatRoom(MessageRoomType.COMMON)
                                }
                                string(R.string.label_anonymous_chat_room) -> {
                                    AnalysisHelper.logEvent("anonymous_chat_click_entrance")
                                    joinChatRoom(MessageRoomType.ANONYMOUS)
                                }
                                string(R.string.label_men_chat_room) -> {
                                    AnalysisHelper.logEvent("male_chat_click_entrance")
                                    joinChatRoom(MessageRoomType.MALE)
                                }
                                string(R.string.label_laddies_chat_room) -> {
                                    AnalysisHelper.logEvent("female_chat_click_entrance")
                                    joinChatRoom(MessageRoomType.FEMALE)
                                }
                                topicTitleWithNumber -> {
                                    AnalysisHelper.logEvent("TOPIC ROOM TOPIC CLICK")
                                }
                            }
                        }
                    }
                }
            }
        })

        // When the user taps this main tab while notifications are pending, the bell animation
        // replays.
        MainTabClickNotification.getInstance().mainPage.observe(this) {
            if (it == "/message/messageTab") {
                if (topMessageBadgeView.badgeNumber > 0) {
                    playAnimation()
                }
            }
        }
    }

    /**
     * Widths are zeroed as well as hidden so hidden icons take no toolbar space. For example, with
     * titles [message, chat rooms, topics, one heavy room] and originalRoomSize 3, position 3
     * matches no label, so the when hides the more button. The final check then shows it again for
     * the heavy room.
     */
    private fun showHideRightIcon() {
        if (currentPosition == 0) {
            ivTopMessage.layoutParams.width = 40.dp2Px()
            topMessageBadgeView.visible()
        } else {
            ivTopMessage.layoutParams.width = 0
            topMessageBadgeView.gone()
        }
        // The search icon appears only on the topic-classification page.
        if (pageTitles[currentPosition].startsWith(topicTitleWithNumber)) {
            ivTopicSearch.layoutParams.width = 40.dp2Px()
            ivTopicSearch.visible()
        } else {
            ivTopicSearch.layoutParams.width = 0
            ivTopicSearch.gone()
        }
        when {
            pageTitles[currentPosition].startsWith(string(R.string.label_chat_rooms)) -> {
                ivMoreChatRoom.layoutParams.width = 35.dp2Px()
                ivMoreChatRoom.visible()
            }
            pageTitles[currentPosition].startsWith(string(R.string.label_anonymous_chat_room)) -> {
                ivMoreChatRoom.layoutParams.width = 35.dp2Px()
                ivMoreChatRoom.visible()
            }
            pageTitles[currentPosition].startsWith(string(R.string.label_laddies_chat_room)) -> {
                ivMoreChatRoom.layoutParams.width = 35.dp2Px()
                ivMoreChatRoom.visible()
            }
            pageTitles[currentPosition].startsWith(string(R.string.label_men_chat_room)) -> {
                ivMoreChatRoom.layoutParams.width = 35.dp2Px()
                ivMoreChatRoom.visible()
            }
            else -> {
                ivMoreChatRoom.layoutParams.width = 0
                ivMoreChatRoom.gone()
            }
        }
        // Pages at or after originalRoomSize are heavy rooms appended from the server. Each gets
        // the more button, which routes to that fragment's own dialog.
        if (currentPosition > originalRoomSize - 1) {
            //新增了话题分类
            ivMoreChatRoom.layoutParams.width = 35.dp2Px()
            ivMoreChatRoom.visible()
        }
    }

    /**
     * Sends a join_group JSON text over the default WsManager, which is skipped when getDefault()
     * returns null. It then clears the badge kept for that room type.
     */
    private fun joinChatRoom(roomGroupType: MessageRoomType) {
        LogUtils.eTag("WsManager:", "joinChatRoom  group_type:$" + roomGroupType.value)
        val joinGrpRequest = "{\"type\":\"join_group\",\"group_type\":\"" + roomGroupType.value + "\"}"
        WsManager.getDefault()?.sendMessage(joinGrpRequest)
        BadgeManager.getInstance().deleteChatRoomBadge(roomGroupType.value)
    }

    /**
     * Pairs with the register call in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * A message for a room that is not on screen puts a red mark on that room's indicator item.
     * The item index comes from fragments.indexOf, which works because the lists are parallel. The
     * common room passes 1 and the anonymous room passes 0 as the second argument. Other room
     * types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receiveChatRoomMsgEvent(event: ReceiveChatRoomMsgEvent) {
        when (event.roomGroupType) {
            MessageRoomType.COMMON.value -> {
                if (!this@TabMessageFragment::chatRoomFragment.isInitialized) return
                val messageChatPos = fragments.indexOf(chatRoomFragment)
                if (currentPosition != messageChatPos) {
                    chatIndicator.chatRoomTabUpdateRedText(messageChatPos, 1, true)
                }
            }
            MessageRoomType.ANONYMOUS.value -> {
                if (!this@TabMessageFragment::anonymousRoomFragment.isInitialized) return
                val messageChatPos = fragments.indexOf(anonymousRoomFragment)
                if (currentPosition != messageChatPos) {
                    chatIndicator.chatRoomTabUpdateRedText(messageChatPos, 0, true)
                }
            }
        }
    }

    /**
     * Swiping is disabled, so page changes come only from the indicator, routes and menu
     * callbacks. One offscreen page is kept when chat rooms are enabled.
     */
    private fun initViewPager() {
        vpContent.bindTitle2Indicator(
            chatIndicator, fragments,
            customLayout = com.ralrofen.common.R.layout.item_tab_msg_title_fisrt_level,
            unSelectedTextSize = 16
        )
        vpContent.isUserInputEnabled = false
        if (boolean(com.ralrofen.common.R.bool.need_chat_room)) {
            vpContent.offscreenPageLimit = 1
        }
        // Posted so the indicator has created its item views; before that, getItemView(1) would
        // return null.
        chatIndicator.post {
            val itemView = chatIndicator.getItemView(chatRootMenuOffset)
            indicatorArrow = itemView?.findViewById(com.ralrofen.common.R.id.iv_arrow_more)
            val msgTip = itemView?.findViewById<View>(R.id.msgTip)
            // The arrow and tip appear only when there are more than two pages, meaning the
            // dropdown has something to choose from.
            if (pageTitles.size > 2) {
                indicatorArrow?.visible()
                msgTip?.visible()
            } else {
                indicatorArrow?.gone()
                msgTip?.gone()
            }
            indicatorArrow?.setFixedColor(color(com.ralrofen.common.R.color.text_sub_theme))
            // The Boolean this lambda returns is handed back to the indicator. It is false on
            // every early exit and when item 1 is not the clicked item.
            chatIndicator.setOnIndicatorItemClickListener { clickItemView, position ->
                if (pageTitles.size <= 2) return@setOnIndicatorItemClickListener false
                chatRoomMenuPopupWindow?.dismiss()
                var shouldSpring = false
                val titleView = clickItemView.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
                val titleCurValue = titleView.text
                // Clicking the item that shows the topic title while on page 0 does nothing
                // further.
                if (titleCurValue.contains(topicTitle)) {
                    if (vpContent.currentItem == 0) {
                        return@setOnIndicatorItemClickListener false
                    }
                }
                if (position == chatRootMenuOffset) {
                    //这里在主页面时不允许弹出 而且在列表页时需要弹出
                    indicatorArrow?.let { arrowView ->
                        arrowView.animate().rotation(180f)
                        // The preselected index is relative to the sublist. For example, if item 1
                        // shows a title stored at pageTitles index 2, the menu preselects 2 - 1 =
                        // 1. The arrow rotates back to 0 degrees when the popup closes.
                        chatRoomMenuPopupWindow = ChatRoomMenuPopupWindow(requireContext(), arrowView, pageTitles, pageTitles.indexOf(titleView.text) - chatRootMenuOffset) {
                            arrowView.animate().rotation(0f)
                        }.addItem(pageTitles.subList(chatRootMenuOffset, pageTitles.size))
                            .setItemSelectedCallback { pos, _ ->
                                vpContent.setCurrentItem(pos)
                                // The callback uses pos both as the pager position and as a
                                // pageTitles index, then copies that title onto item 1.
                                titleView.text = pageTitles[pos]
                            }
                        chatRoomMenuPopupWindow?.show()
                    }
                    // No spring when item 1 already shows the first dropdown title, or when the
                    // pager is on page 0.
                    if (titleView.text == pageTitles[chatRootMenuOffset] || currentPosition == 0) {
                        shouldSpring = false
                    } else {
                        shouldSpring = true
                    }
                }
                shouldSpring
            }
        }
    }

    /**
     * Rebuilds the topic title with the current count and stores it in pageTitles, so
     * onPageSelected's equality check matches. It then jumps to the topic page without animation
     * and writes the title onto indicator item 1.
     */
    private fun changeIndicatorToTopic() {
        pageTitles.forEachIndexed { i, text ->
            if (text.startsWith(topicTitle)) {
                topicTitleWithNumber = topicTitle + getCountStr()
                pageTitles[i] = topicTitleWithNumber
                vpContent.setCurrentItem(i, false)
                chatIndicator.getItemView(chatRootMenuOffset)?.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)?.text = pageTitles[i]
            }
        }
    }

    /**
     * Unlike the topic variant, this scrolls smoothly and also moves the indicator's current item
     * directly.
     */
    private fun changeIndicatorToChatRoom() {
        pageTitles.forEachIndexed { i, text ->
            if (text.startsWith(string(R.string.label_chat_rooms))) {
                vpContent.setCurrentItem(i)
                chatIndicator.setCurrentItem(i)
                chatIndicator.getItemView(chatRootMenuOffset)?.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)?.text = pageTitles[i]
            }
        }
    }

    /**
     * Insertion order fixes page indices: message first, then chat rooms, anonymous, topic
     * classification, female and male. With every flag on, that gives indices 0 to 5 and
     * originalRoomSize 6. Clearing first keeps a repeated call from duplicating pages.
     */
    private fun initFragments() {
        fragments.clear()
        pageTitles.clear()
        //会话
        conversationFragment = ConversationAndUnreadMessageFragment().apply {
            // The conversation page can ask this tab to switch to the topic page through this
            // callback.
            approvedMembersCanChatCallback {
                changeIndicatorToTopic()
            }
        }
        fragments.add(conversationFragment)
        pageTitles.add(string(R.string.label_message))

        //群聊
        if (boolean(com.ralrofen.common.R.bool.need_chat_room)) {
            chatRoomFragment = ChatRoomCommonFragment()
            fragments.add(chatRoomFragment)
            pageTitles.add(string(R.string.label_chat_rooms))
        }
        //匿名群聊
        if (boolean(com.ralrofen.common.R.bool.need_anonymous_chat_room)) {
            anonymousRoomFragment = ChatRoomAnonymousFragment()
            fragments.add(anonymousRoomFragment)
            pageTitles.add(string(R.string.label_anonymous_chat_room))
        }
        //话题房间的分类，单独一页 需要单独请求
        if (boolean(com.ralrofen.common.R.bool.need_chat_room_topics)) {
            val classifyFragment = ChatRoomTopicClassificationFragment()
            fragments.add(classifyFragment)
            pageTitles.add(topicTitle)
        }
        //男女群聊
        if (boolean(com.ralrofen.common.R.bool.need_gender_chat_room)) {
            chatRoomFemaleFragment = ChatRoomFemaleFragment()
            fragments.add(chatRoomFemaleFragment)
            pageTitles.add(string(R.string.label_laddies_chat_room))

            chatRoomMaleFragment = ChatRoomMaleFragment()
            fragments.add(chatRoomMaleFragment)
            pageTitles.add(string(R.string.label_men_chat_room))
        }
        //话题房间的单独请求的数量
        getChatRoomTopicsCount()
        // Unread messages go to indicator item 0. This observer uses the view lifecycle, while the
        // one in initToolBar uses the fragment itself.
        val badgeLiveData = BadgeManager.getInstance().badgeLiveData
        badgeLiveData.observe(viewLifecycleOwner) { badgeTotal: BadgeEntity ->
            chatIndicator.updateTabMessageUnread(0, badgeTotal.newMessage)
        }
        // Captured before the async heavy-room request can append pages. Every index at or after
        // this value is therefore a heavy room.
        originalRoomSize = fragments.size
    }

    private fun initIndicatorView() {
        // Sets 16dp spacing between indicator items.
        chatIndicator.addLinearItemDecoration(
            true,
            16.dp2Px(),
            true,
            false
        )
        (chatIndicator as RecyclerView).apply {
            setFadingEdgeLength(100)
            isHorizontalFadingEdgeEnabled = true
        }
    }

    private fun initToolBar() {
        // The badge is attached to the notification icon and anchored at its top end.
        topMessageBadgeView = QBadgeView(requireContext()).apply {
            bindTarget(ivTopMessage)
            setBadgeGravity(Gravity.END or Gravity.TOP)
            setShowShadow(false)
            setBadgeTextSize(dimen(com.ralrofen.common.R.dimen.badge_text_size), false)
            setBadgePadding(dimen(com.ralrofen.common.R.dimen.badge_padding), false)
            setBadgeBackground(drawable(com.ralrofen.common.R.drawable.bg_badge))
            setBadgeTextColor(color(com.ralrofen.common.R.color.badge_text_color))
        }
        BadgeManager.getInstance().badgeLiveData.observe(this) {
            // Eight notification counters are summed into the bell badge, which is shown only
            // while the pager is on page 0.
            val totalUnread = it.newSiteNotificationCount + it.newBlogCount + it.newAcceptViewProfile + it.newRequestViewProfile + it.newPhotoLikeCount + it.newTopicNotification + it.newFunEventComment + it.newFunEventCommentReplied
            topMessageBadgeView.setBadgeNumber(totalUnread)
            if (topMessageBadgeView.badgeNumber > 0) {
                topMessageBadgeView.visible(vpContent.currentItem == 0)
            } else {
                topMessageBadgeView.gone()
            }
            // With no user the gender is -1. The own-gender group counts only when TypeConfig
            // classifies the gender; other groups count unless they are the gender or anonymous
            // groups. For example, newMsgGroups ["anonymous"] with both topic counters at 0 yields
            // 0 for item 1.
            val gender = UserManager.getInstance().getUser()?.gender ?: -1
            val groupHasRed = if (TypeConfig.getInstance().isFemale(gender)) {
                it.newMsgGroups.contains("female_group")
            } else if (TypeConfig.getInstance().isMale(gender)) {
                it.newMsgGroups.contains("male_group")
            } else false
            val hasOtherRed =
                it.newMsgGroups.filter { group -> group != "female_group" && group != "male_group" && group != "anonymous" }.isNotEmpty()
            val hasRed = it.newInMyTopicGrp != 0 || it.newInJoinedTopicGrp != 0
            chatIndicator.chatRoomTabUpdateRedText(1, if (hasOtherRed || groupHasRed || hasRed) 1 else 0, true)
        }
    }

    private fun initRightIcon() {
        //通知中心
        ivTopMessage.click {
            // Opens the notification center.
            go("/Notification/notification")
        }

        ivTopicSearch.click {
            go("/message/chatTopicRoomSearchActivity")
            AnalysisHelper.logEvent("TOPIC ROOM TOPIC SEARCH CLICK")
        }
        // Heavy-room pages delegate to that fragment's own more dialog. Other pages get a report
        // dialog whose destination is picked by title prefix, with the anonymous report as the
        // final fallback.
        ivMoreChatRoom.click {
            if (currentPosition > originalRoomSize - 1) {
                //超过这个位置的是热聊房间
                var fragment = fragments[currentPosition]
                if (fragment is ChatRoomHeavyFragment) {
                    fragment.showMoreDialog()
                }
                return@click
            }
            val group = MoreDialog.Builder(requireContext())
                .addItem(
                    MoreDialog.Item(
                        com.ralrofen.common.R.drawable.ic_report,
                        "REPORT CHATROOM MESSAGES"
                    ) to {
                        // Each branch reads the currentShowPosition of the fragment behind the
                        // matching title. That title only exists in pageTitles when its fragment
                        // was created.
                        if (pageTitles[currentPosition].startsWith(string(R.string.label_chat_rooms))) {
                            go("/message/chatRoomReportHistory") {
                                withInt("CHATROOM_CURRENT_SHOW_POSITION", chatRoomFragment.currentShowPosition)
                            }
                        } else if (pageTitles[currentPosition].startsWith(string(R.string.label_laddies_chat_room))) {
                            go("/message/chatRoomFemaleReportHistory") {
                                withInt("CHATROOM_CURRENT_SHOW_POSITION", chatRoomFemaleFragment.currentShowPosition)
                            }
                        } else if (pageTitles[currentPosition].startsWith(string(R.string.label_men_chat_room))) {
                            go("/message/chatRoomMaleReportHistory") {
                                withInt("CHATROOM_CURRENT_SHOW_POSITION", chatRoomMaleFragment.currentShowPosition)
                            }
                        } else {
                            go("/message/chatRoomAnonymousReportHistory") {
                                withInt("CHATROOM_CURRENT_SHOW_POSITION", anonymousRoomFragment.currentShowPosition)
                            }
                        }
                    }
                )
                .cancelButton()
                .build()
            group.show()
        }
    }

    private fun getHeavyTopicRooms() {
        // Requests page 1 with type 2. An empty result leaves both lists unchanged.
        ApiService.api.getChatRoomTopicsList(1, type = 2)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onNext = {
                if (it.isEmpty()) return@HttpResultSubscriber
                val titles = it.map { entity -> entity.title.trim().uppercase() }
                val heavyFragments = it.map { entity -> ChatRoomHeavyFragment.newInstance(entity) }
                pageTitles.addAll(titles)
                fragments.addAll(heavyFragments)
                vpContent.adapter?.notifyItemRangeInserted(fragments.size - it.size, it.size)
            }))
    }

    /**
     * Returns the stored title, which may include the topic count suffix.
     */
    fun getCurrentPageTitle(): String {
        return pageTitles[currentPosition]
    }

    /**
     * Wires the indicator and pager both ways. The indicator adapter reads pageTitles, the pager
     * adapter reads pages, transitions restyle the titles, indicator taps move the pager, and
     * pager scrolls move the indicator.
     */
    private fun ViewPager2.bindTitle2Indicator(
        indicator: Indicator,
        pages: List<BaseFragment>,
        @ColorRes selectedColor: Int = com.ralrofen.common.R.color.text_theme,
        @ColorRes unselectedColor: Int = com.ralrofen.common.R.color.text_theme,
        @LayoutRes customLayout: Int = com.ralrofen.common.R.layout.item_tab_title_second_level,
        selectedTextSize: Int = 16,
        unSelectedTextSize: Int = 16,
        selectTypeface: Int = com.ralrofen.libs.R.font.mm_hind_bold,
        needTitleAllCaps: Boolean = true,
        @ColorRes selectedScrollerColor: Int = com.ralrofen.common.R.color.text_theme,
        @ColorRes unselectedScrollerColor: Int = com.ralrofen.common.R.color.white
    ) {


        indicator.setAdapter(object : Indicator.IndicatorAdapter() {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Reuses convertView when one is given. Only positions 0 and 1 are made visible;
                // the dropdown stands in for the rest.
                val view = convertView ?: LayoutInflater.from(this@TabMessageFragment.context).inflate(customLayout, parent, false)
                view.findViewById<ConstraintLayout>(com.ralrofen.common.R.id.constraint).visible(position <= 1)
                val tvTitle = view.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator).also {
                    it.text = pageTitles[position]
                    it.visible(position <= 1)
                }
                (parent as LinearLayout).gravity = Gravity.CENTER
                tvTitle.isAllCaps = needTitleAllCaps
                // The selected font is applied only to the current item here; the transition
                // listener restyles items while switching.
                if (indicator.currentItem == position) {
                    tvTitle.typeface = ResourcesCompat.getFont(tvTitle.context, selectTypeface)
                }
                return view
            }

            override fun getCount(): Int {
                return pageTitles.size
            }
        })
        // ArgbEvaluator blends from the unselected to the selected colour by progress. For
        // example, at progress 0.5 the colour is halfway between them.
        indicator.setOnTransitionListener { _, position, progress ->
            val colorEvaluator = ArgbEvaluator()
            val color = colorEvaluator.evaluate(progress, this@TabMessageFragment.color(unselectedColor), this@TabMessageFragment.color(selectedColor)) as Int
            val scrollerColor = colorEvaluator.evaluate(progress, this@TabMessageFragment.color(unselectedScrollerColor), this@TabMessageFragment.color(selectedScrollerColor)) as Int
            val scrollerView = indicator.getItemView(position)?.findViewById<View>(com.ralrofen.common.R.id.indicatorScroller)
            // The !! assumes the indicator has a view for this position.
            val titleView = indicator.getItemView(position)!!.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
            // When the current page is 2 or later, item 0 is forced to the unselected style and
            // item 1 to the selected style. Once progress reaches 1, item 1's text becomes that
            // page's title.
            if (indicator.currentItem != 0 && indicator.currentItem != 1) {
                if (position == 0) {
                    titleView.setTextColor(titleView.color(unselectedColor))
                    scrollerView?.setBackgroundColor(titleView.color(unselectedScrollerColor))
                    titleView.setTextSize(unSelectedTextSize.toFloat())
                    titleView.typeface = ResourcesCompat.getFont(titleView.context, com.ralrofen.libs.R.font.mm_hind_bold)
                } else {
                    if (progress == 1F) {
                        titleView.text = pageTitles[indicator.currentItem]
                    }
                    titleView.setTextColor(titleView.color(selectedColor))
                    scrollerView?.setBackgroundColor(titleView.color(selectedScrollerColor))
                    titleView.setTextSize(selectedTextSize.toFloat())
                    titleView.typeface = ResourcesCompat.getFont(titleView.context, selectTypeface)
                }
            } else {
                titleView.setTextColor(color)
                scrollerView?.setBackgroundColor(scrollerColor)
                titleView.typeface = ResourcesCompat.getFont(titleView.context, if (indicator.currentItem != position && progress != 1F) com.ralrofen.libs.R.font.mm_hind_bold else selectTypeface)
                titleView.setTextSize(if (indicator.currentItem == position || progress == 1F) selectedTextSize.toFloat() else unSelectedTextSize.toFloat())
            }
            // The arrow takes the theme colour on any page from 1 on, and the sub-theme colour on
            // page 0.
            if (indicator.currentItem >= 1) {
                indicatorArrow?.setFixedColor(titleView.color(com.ralrofen.common.R.color.text_theme))
            } else {
                indicatorArrow?.setFixedColor(titleView.color(com.ralrofen.common.R.color.text_sub_theme))
            }
        }
        indicator.setOnItemSelectListener { _, select, preSelect ->
            ((activity as? BaseActivity)?.getBottomNavigation())?.visible(true)
            if (select == preSelect) return@setOnItemSelectListener
            var toIndex = select
            // Leaving page 0 goes to the page whose title item 1 currently shows, not to index 1.
            // For example, if item 1 shows a title stored at index 3, tapping it moves the pager
            // to 3.
            if (preSelect == 0) {
                val findView = indicator.getItemView(chatRootMenuOffset)?.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
                if (findView != null) {
                    toIndex = pageTitles.indexOf(findView.text.toString())
                }
            }
            currentItem = toIndex
        }

        // Returns the instances from pages directly. Because pages is the fragments list, heavy
        // rooms appended later are counted by getItemCount.
        adapter = object : FragmentStateAdapter(childFragmentManager, lifecycle) {
            override fun getItemCount(): Int {
                return pages.size
            }

            override fun createFragment(position: Int): Fragment {
                return pages[position]
            }
        }
        // Forwards pager scrolls and selections so the indicator follows route-driven and
        // menu-driven page changes.
        this.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                indicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                indicator.setCurrentItem(position, true)
            }
        })
    }

    /**
     * 顶部title处的动画
     * */
    private fun playAnimation() {
        // Inside apply, playAnimation() resolves to the Lottie view's own method, because the
        // apply receiver is the innermost implicit receiver, so this does not recurse. isAnimating
        // keeps a running animation from restarting.
        ivTopMessage.apply {
            setSafeMode(true)
            if (!isAnimating) {
                playAnimation()
            }
        }
    }

    /**
     * 话题房间数量
     */
    fun getChatRoomTopicsCount() {
        // Returns early when topics are disabled. The timestamp is set before the request, so
        // failed requests are throttled too: a call at 10000 ms followed by one at 12000 ms skips
        // the second.
        Flog.d("getChatRoomTopicsCount：$requestTopicsCountTime")
        if (!boolean(com.ralrofen.common.R.bool.need_chat_room_topics)) return
        if (System.currentTimeMillis() - requestTopicsCountTime < 3000L) return
        requestTopicsCountTime = System.currentTimeMillis()
        ChatApiService.chat_api.getChatRoomTopicsCount()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<ChatRoomTopicCountEntity>(this, onNext = { roomCount ->
                changeTopicCount(roomCount.ret)
            }, onError = {
                if (AppUtil.isDebug()) {
                    // Errors are shown as a toast only in debug builds.
                    ToastUtils.textToast(it.message)
                }
            }))
    }

    /**
     * A count of 0 or less stores "", so getCountStr adds nothing; 12 stores "12", which becomes a
     * "(12)" suffix. The stored title is refreshed only when item 1 currently shows the topic
     * title; otherwise changeIndicatorToTopic applies the count later.
     */
    private fun changeTopicCount(count: Int) {
        currentTopicCount = count
        listenerTopicsCountProperty = when {
            count <= 0 -> {
                ""
            }
            count > 999 -> {
                "$count"
            }
            else -> {
                "$count"
            }
        }
        val indicatorTitle = chatIndicator.getItemView(chatRootMenuOffset)?.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
        if (indicatorTitle?.text?.startsWith(topicTitle) == true) {
            topicTitleWithNumber = topicTitle + getCountStr()
            // Found by prefix, because the stored title may still carry an older count.
            val topicIndex = pageTitles.indexOfFirst { title -> title.startsWith(topicTitle) }
            if (topicIndex >= 0) pageTitles[topicIndex] = topicTitleWithNumber
            indicatorTitle?.text = topicTitleWithNumber
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomUpdateSuccessEvent(event: TopicRoomEditEvent) {
        // Only a newly created topic room refreshes the count, subject to the 3-second throttle.
        if (event.initCreate) {
            getChatRoomTopicsCount()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomDismissEvent(event: TopicRoomDismissEvent) {
        // A dismissed topic room refreshes the count, subject to the same throttle.
        getChatRoomTopicsCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeGenderEvent(event: ChangeGenderEvent) {
        // Only matters when gender rooms exist. It resets item 1 to the chat-rooms label and
        // returns to page 0.
        if (!boolean(com.ralrofen.common.R.bool.need_gender_chat_room)) return
        chatIndicator.getItemView(chatRootMenuOffset)?.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)?.text = string(R.string.label_chat_rooms)
        vpContent.currentItem = 0
    }

    fun getCountStr(): String {
        // Returns "" for an empty or "0" count; otherwise it wraps the text in parentheses, so "7"
        // becomes "(7)".
        return if (listenerTopicsCountProperty.isNotEmpty() && listenerTopicsCountProperty != "0") "($listenerTopicsCountProperty)" else ""
    }
}
