/*
 * Runs the app's main screen: five tab fragments, each obtained from an ARouter route, sit in a
 * ViewPager2 that cannot be swiped and is driven by a BottomNavigationView. Tab changes go through
 * the PageManger.mainPage LiveData. Push taps (managerMessage), launch extras (jumpPage) and
 * in-app ad targets (dealWithOpenAd) write route strings to it, and observeSelectedTab turns each
 * string into a selected bar item, whose listener moves the pager and republishes the route to
 * MainTabClickNotification. onCreate starts the socket, location, install referrer and EventBus.
 * initView builds the fragments, badges and boost ring, and starts a batch of server requests,
 * some of them after a 5 second delay. BadgeManager and BottleBadgeManger LiveData feed one
 * QBadgeView per tab, and onDestroy tears down connections and clears the shared page values.
 */
package com.ralrofen.main.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.navigation.NavigationBarView.LABEL_VISIBILITY_LABELED
import com.google.gson.JsonSyntaxException
import com.ralrofen.common.CommonApplication
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.badgeview.QBadgeView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.ChangeGenderDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EarnFeedBackBonusDialog
import com.ralrofen.common.dialog.GuideMobileDialog
import com.ralrofen.common.dialog.NewMatchListDialog
import com.ralrofen.common.dialog.PPSAUpdateBottomDialog
import com.ralrofen.common.dialog.RateTheProductDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.dialog.UpgradeFailedTipDialog
import com.ralrofen.common.event.ForegroundEvent
import com.ralrofen.common.event.GoToRenewPageEvent
import com.ralrofen.common.event.LiveSupportRateEvent
import com.ralrofen.common.event.PPSADismissEvent
import com.ralrofen.common.extend.showDialogFragment
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.AppMemberManager
import com.ralrofen.common.manager.AppStatusManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.BottleBadgeManger
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.CustomWinkManager
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.IcebreakerDataManager
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.manager.MainTabClickNotification
import com.ralrofen.common.manager.MyTopicChatRoomsManager
import com.ralrofen.common.manager.OpenAppAdvertisementManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.SpecialOfferManager
import com.ralrofen.common.manager.SuccessStoryManager
import com.ralrofen.common.manager.TeamChannelManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.notification.NotificationUtil
import com.ralrofen.common.notification.PushEnum
import com.ralrofen.common.router.go
import com.ralrofen.common.router.provider.AgoraVideoProvider
import com.ralrofen.common.router.provider.GoogleProvider
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.router.provider.VideoProvider
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.WorkManagerHelper
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.main.R
import com.ralrofen.user.service.UploadPhotoService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * ARouter resolves /main/mainTab to this activity. The extras it reads are main_page, sub_page,
 * OPEN_WEB_URL, OPEN_IN_APP_URL, key_from_register, OPEN_FROM_LOGIN, PublicPhoto, and the
 * serializable extra map with its isOnline flag.
 */
@Route(path = "/main/mainTab")
class MainActivity : BaseActivity() {
    /**
     * The bar's menu order is assumed to be discover, app center, messages, contacts, me (indexes
     * 0 to 4) by initBadge, initMeBoostTimeView and observeBadge.
     */
    private val navigation by bind<BottomNavigationView>(R.id.navigation)
    private val viewPager by bind<ViewPager2>(R.id.viewPager)
    /**
     * Pager contents. The insertion order in initFragment defines each tab's pager position, and
     * the adapter, the indexOf lookups in the bar listener and onActivityResult all read this
     * list.
     */
    private val fragments = arrayListOf<BaseFragment>()
    /**
     * Assigned only in initFragment; reading any tab field before initView runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tabDiscover: BaseFragment
    private lateinit var tabAppCenter: BaseFragment
    private lateinit var tabMessages: BaseFragment
    private lateinit var tabContacts: BaseFragment
    private lateinit var tabMe: BaseFragment

    private var newMatchListDialog: NewMatchListDialog? = null
    /**
     * Set by GoToRenewPageEvent and consumed once by the next onResume, which then reloads the
     * profile.
     */
    private var isGoToRenewPage = false
    /**
     * The badge fields are assigned in initBadge; the badge observers registered in observeBadge
     * write to them.
     */
    private lateinit var discoverBadge: QBadgeView
    private lateinit var appCenterBadge: QBadgeView
    private lateinit var messageBadge: QBadgeView
    private lateinit var contactBadge: QBadgeView
    private lateinit var meBadge: QBadgeView
    /**
     * Stays null if initMeBoostTimeView cannot find the ring inside the fifth bar item, which is
     * why every use goes through ?.
     */
    private var meBoostTime: CircleProgressView? = null
    /**
     * True until the first onResume, so the payment-plan retry in onResume is skipped on the
     * initial resume.
     */
    private var isFirstOpenPage = true
    /**
     * Kept so onDestroy can end the referrer service connection.
     */
    private var referrerClient: InstallReferrerClient? = null
    /**
     * Both ad targets come from the launch intent and are acted on once, by dealWithOpenAd during
     * onCreate.
     */
    private var openWebUrl: String? = null
    private var openInAppUrl: String? = null
    /**
     * Read from the intent in initView before initFragment, because the me tab's arguments carry
     * it; onResume sets it back to false when it retries the payment plan.
     */
    private var isFromRegister = false
    private var isFromLogin = false
    /**
     * Handed to UploadPhotoService on the first window focus and then set to an empty string, so
     * the upload starts at most once.
     */
    private var photos: String? = null
    /**
     * Becomes true when payment-plan info arrives, and is set back to false where the paywall is
     * deferred, so the next onResume asks again.
     */
    private var isInitPaymentPlan = false
    /**
     * Captured from the current user when the activity object is built and not refreshed
     * afterwards; onBackPressed compares it with 1.
     */
    private var status: Int? = UserManager.getInstance().user?.status

    /**
     * Lets the mandatoryVerificationFlag observer ignore the value LiveData delivers as soon as it
     * is registered.
     */
    private var initForceVerify = true

    /**
     * Keeps requestProfileInfo from stacking a second update dialog; the dialog's dismiss callback
     * clears it.
     */
    var isPPSADialogShow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStackManager.getInstance().clearTask(this)
        // Passes null when no access token is held.
        MessageProvider.getInstance().service?.initSocketOrReconnect(UserManager.getInstance().accessToken?.accessToken)
        // Discover is the default. LiveData delivers only the latest value once the activity is
        // started, so if managerMessage or jumpPage write another route later in onCreate, the
        // observer registered next sees only that later route.
        PageManger.getInstance().mainPage.value = "/discover/tabDiscover"
        CustomLocationManager(this).updateLocation({ }, false, 0L, true)
        observeSelectedTab()
        // When the rate flag is on, showOptimizeProduct reads and advances the open counter
        // itself; otherwise the counter is just incremented here, for example from 4 to 5.
        val bool = resources.getBoolean(R.bool.is_showing_rate_the_product)
        if (bool) showOptimizeProduct()
        else {
            var openAppCount = SharedPreferenceUtil["KEY_OPEN_APP_COUNT", 0]
            SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", ++openAppCount)
        }
        getInstallReferrer()
        EventBusHelper.register(this)
        // Leaves a flag in preferences asking for the profile photo to be refreshed; nothing in
        // this class reads it.
        SharedPreferenceUtil.put("need_refresh_profile_photo", true)
        if (resources.getBoolean(R.bool.app_has_open_advertisement)) {
            OpenAppAdvertisementManager.getInstance().getOpenAppAdvertisement(this)
        }
        OpenAppAdvertisementManager.getInstance().getMemberCount()
        // Both URLs are read before dealWithOpenAd, which only looks at these fields.
        openWebUrl = intent.getStringExtra("OPEN_WEB_URL")
        openInAppUrl = intent.getStringExtra("OPEN_IN_APP_URL")
        dealWithOpenAd()
        if (resources.getBoolean(R.bool.has_bottle_draft)) BottleBadgeManger.getInstance().requestBeachCount()
        if (resources.getBoolean(R.bool.app_has_custom_wink)) CustomWinkManager.getInstance().requestCustomWinkList(this)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
            }
        }
        if (resources.getBoolean(R.bool.need_chat_room_topics)) {
            MyTopicChatRoomsManager.getInstance().getMyTopicChatRoomList(this)
        }
        // managerMessage runs before jumpPage, so a non-empty main_page or sub_page extra
        // overrides the page a push would select.
        managerMessage(intent)
        jumpPage(intent)
        // Pending notifications are cleared on launch only in non-debug builds.
        if (!AppUtil.isDebug) {
            NotificationUtil.cancelAllNotification()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent. Only the push handling runs
        // again here; jumpPage and the ad handling do not.
        setIntent(intent)
        managerMessage(intent)
    }

    /**
     * Handles a tapped push notification: runs its action and switches to the matching tab and sub page.
     */
    private fun managerMessage(intent: Intent?) {
        // Returns quietly when the intent carries no serializable "extra", which is how taps that
        // do not come from a push skip all of this.
        val extra = intent?.extras?.getSerializable("extra") ?: return
        // extras cannot be null here, because the line above returned when it was.
        val isOnline = intent.extras!!.getBoolean("isOnline", false)
        @Suppress("UNCHECKED_CAST")
        val pushData = extra as HashMap<String, String>
        if (pushData.isEmpty()) return
        Flog.e("onReceive", pushData.toString())
        // A payload without "type" does nothing.
        val type = pushData["type"] ?: return
        val extraJson = pushData["extra"]
        var extraMap: HashMap<String, Any>? = null
        try {
            // The nested "extra" entry is a JSON string. Malformed JSON is caught and leaves
            // extraMap null, so every id below stays empty.
            extraMap = JsonUtil.fromJson(extraJson, HashMap<String, Any>().javaClass)
        } catch (e: JsonSyntaxException) {
        }
        var userId = ""
        var timelineId = ""
        var roomId = ""
        var userName = ""
        if (!extraMap.isNullOrEmpty()) {
            // toString on a missing key gives the text "null", so for example a payload without
            // roomId passes "null" as the room id.
            userId = extraMap["userId"].toString()
            timelineId = extraMap["timelineId"].toString()
            roomId = extraMap["roomId"].toString()
            userName = StringUtils.deleteSugar(extraMap["userName"].toString())
        }
        // Defaults: a no-op action and empty page routes. Types that set none of them still write
        // "" to both PageManger values at the end.
        var successRun: () -> Unit = {}
        var mainPage = ""
        var subPage = ""
        when (type) {
            PushEnum.Message.pushType -> {
                // Opens the chat with the sender and clears that user's grouped notifications.
                successRun = {
                    goChat(userId, roomId, userName)
                    NotificationUtil.cancelGroupNotification(userId)
                }
                // isOnline only decides whether the in-app click is logged; the navigation is the
                // same either way.
                if (isOnline) {
                    AnalysisHelper.logEvent("In_App_Push_Message_Click")
                }
                subPage = "/message/conversation"
                mainPage = "/message/messageTab"
            }
            // These types open the same chat as a message push but log nothing.
            PushEnum.Image.pushType, PushEnum.Match.pushType, PushEnum.Wink.pushType,
            PushEnum.RequestPhoto.pushType, PushEnum.AcceptPhoto.pushType, PushEnum.SharePhoto.pushType,
            PushEnum.NewPhotoUploadRequest.pushType, PushEnum.WeeklyProfileInsights.pushType,
            PushEnum.ProfileTips.pushType -> {
                successRun = {
                    goChat(userId, roomId, userName)
                    NotificationUtil.cancelGroupNotification(userId)
                }
                subPage = "/message/conversation"
                mainPage = "/message/messageTab"
            }
            // This type and TeamChannelComplete log the same event name with their own pushType
            // and land on the me tab; the two inactive types below log only.
            PushEnum.TeamChannelVerify.pushType -> {
                AnalysisHelper.logEvent(
                    "Push_ProfileTips_Click",
                    mapOf("pushType" to PushEnum.TeamChannelVerify.pushType)
                )
                mainPage = "/user/meTab"
            }
            PushEnum.TeamChannelComplete.pushType -> {
                AnalysisHelper.logEvent(
                    "Push_ProfileTips_Click",
                    mapOf("pushType" to PushEnum.TeamChannelComplete.pushType)
                )
                mainPage = "/user/meTab"
            }
            PushEnum.TeamChannelInactiveShort.pushType -> {
                AnalysisHelper.logEvent(
                    "Push_ProfileTips_Click",
                    mapOf("pushType" to PushEnum.TeamChannelInactiveShort.pushType)
                )
            }
            PushEnum.TeamChannelInactiveLong.pushType -> {
                AnalysisHelper.logEvent(
                    "Push_ProfileTips_Click",
                    mapOf("pushType" to PushEnum.TeamChannelInactiveLong.pushType)
                )
            }
            // The view and like pushes open sub pages of the contacts tab.
            PushEnum.View.pushType -> {
                if (isOnline) {
                    AnalysisHelper.logEvent("In_App_Push_Android_Viewed_Click")
                }
                subPage = "/contact/viewedMeTab"
                mainPage = "/contact/contactTab"
            }
            PushEnum.Like.pushType -> {
                if (isOnline) {
                    AnalysisHelper.logEvent("In_App_Push_Android_Liked_Click")
                }
                subPage = "/contact/likesMeTab"
                mainPage = "/contact/contactTab"
            }
            PushEnum.LikeTimeline.pushType, PushEnum.CommentTimeline.pushType -> {
                successRun = MomentDetailRouteAction(Ref.ObjectRef<String>().also { it.element = timelineId })
            }
            PushEnum.ProfileComment.pushType -> {
                successRun = ProfileCommentRouteAction
            }
            // All four blog types select the blog list inside the app center tab; BlogFollow is
            // the only one that logs nothing.
            PushEnum.BlogComment.pushType -> {
                AnalysisHelper.logEvent(
                    "Push_Blog_Comment_Click",
                    mapOf("pushType" to PushEnum.BlogComment.pushType)
                )
                subPage = "/blog/list"
                mainPage = "/tabAppCenter/appCenter"
            }
            PushEnum.BlogFollow.pushType -> {
                subPage = "/blog/list"
                mainPage = "/tabAppCenter/appCenter"
            }
            PushEnum.BlogCommentReply.pushType -> {
                AnalysisHelper.logEvent(
                    "Push_Blog_Reply_Click",
                    mapOf("pushType" to PushEnum.BlogCommentReply.pushType)
                )
                subPage = "/blog/list"
                mainPage = "/tabAppCenter/appCenter"
            }
            PushEnum.LikeBlog.pushType -> {
                AnalysisHelper.logEvent(
                    "Push_Blog_Like_Click",
                    mapOf("pushType" to PushEnum.LikeBlog.pushType)
                )
                subPage = "/blog/list"
                mainPage = "/tabAppCenter/appCenter"
            }
            // Gold users go to the authority page, and the days left on the subscription are
            // logged as a bucket from getPaymentLeftDay; other users go to the non-gold page. A
            // null user does nothing.
            PushEnum.GracePeriodBegins.pushType, PushEnum.OnHoldBegins.pushType, PushEnum.ExpiringDate.pushType -> {
                successRun = {
                    UserManager.getInstance().user?.let { user ->
                        if (user.isGold) {
                            go("/user/authority")
                            // expiredDate is multiplied by 1000 to compare it with the millisecond
                            // clock.
                            val leftTime = user.expiredDate * 1000 - System.currentTimeMillis()
                            // Whole days are counted by integer division, and less than one day
                            // counts as 1. For example, two and a half day-lengths left gives 2
                            // and the bucket "3DAY". A past expiry also ends at or below 1 and
                            // logs "1DAY".
                            val leftDay = if (leftTime / DateUtils.ONE_DAY_TIME == 0L) 1L
                            else leftTime / DateUtils.ONE_DAY_TIME
                            AnalysisHelper.logEvent(
                                "Expiring_Push_Message_Click",
                                mapOf("type" to getPaymentLeftDay(leftDay))
                            )
                        } else {
                            go("/user/AuthorityForNotGold") { }
                        }
                    }
                }
            }
            PushEnum.AlreadyExpiredFirst.pushType, PushEnum.DiscountOffPromotionSecond.pushType,
            PushEnum.GuideForNeverPremium.pushType -> {
            }
            PushEnum.UserNoRegister.pushType -> {
            }
            PushEnum.LiveSupportMessage.pushType -> {
                gotoLiveSupport()
            }
            PushEnum.DriftBottle.pushType -> {
                go("/tabAppCenter/draftBottle")
            }
            PushEnum.TeamChannel.pushType -> {
                AnalysisHelper.logEvent("Push_ProfileTips_Click")
            }
        }
        // The action runs before the page values are written. goChat already sets the message tab
        // and conversation page, and the lines below write the same values again.
        successRun()
        // Written even when empty. observeSelectedTab matches no tab for "", so the current tab
        // stays and only the bar is shown again.
        PageManger.getInstance().mainPage.value = mainPage
        PageManger.getInstance().subPage.value = subPage
    }

    /**
     * Opens the chat screen for userId. If that screen is already on top for the same user it is
     * kept; for another user it is finished first, so only one chat screen remains.
     */
    private fun goChat(userId: String, roomId: String, userName: String) {
        PageManger.getInstance().mainPage.value = "/message/messageTab"
        PageManger.getInstance().subPage.value = "/message/conversation"
        val activity = ActivityStackManager.getInstance().currentActivity()
        // completion resolves the route into a postcard whose destination is the target class, so
        // its name can be compared with the top activity's class.
        val postcard = ARouter.getInstance().build("/message/messageChat")
        LogisticsCenter.completion(postcard)
        val destination = postcard.destination
        if (activity != null && activity.localClassName == destination.name) {
            // The open chat's user is decoded from its own extras, with "{}" as the fallback when
            // the key is absent.
            val chatUser = JsonUtil.fromJson(
                activity.intent.extras?.getString("chat_user_item_data_key", "{}"),
                ListUserEntity::class.java
            )
            // Already chatting with this user: keep the open chat page
            if (chatUser?.userId == userId) return
            activity.finish()
        }
        // The chat gets the user both as a JSON ListUserEntity and as separate roomId, userId and
        // userName strings.
        go("/message/messageChat") {
            withString("chat_user_item_data_key", JsonUtil.toJson(ListUserEntity(userId = userId, username = userName, roomId = roomId)))
            withString("roomId", roomId)
            withString("userId", userId)
            withString("userName", userName)
        }
    }

    /**
     * Connects to the Play Install Referrer service. On an OK response it stores a multi-line
     * summary of the referrer details and may mark the install as a staff install; other response
     * codes and disconnects are ignored.
     */
    private fun getInstallReferrer() {
        referrerClient = InstallReferrerClient.newBuilder(this).build()
        referrerClient?.run {
            try {
                startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                try {
                                    val response = referrerClient?.installReferrer
                                    response?.let {
                                        val referrerUrl =
                                            StringBuilder().append("install_referrer:${it.installReferrer}\n")
                                                .append("referrer_click_timestamp_seconds:${it.referrerClickTimestampSeconds}\n")
                                                .append("install_begin_timestamp_seconds:${it.installBeginTimestampSeconds}\n")
                                                .append("google_play_instant:${it.googlePlayInstantParam}\n")
                                                .append("referrer_click_timestamp_server_seconds:${it.referrerClickTimestampServerSeconds}\n")
                                                .append("install_begin_timestamp_server_seconds:${it.installBeginTimestampServerSeconds}\n")

                                        // A comma-separated list from resources. Each entry is
                                        // matched against the referrer ignoring case; for example,
                                        // with the entries "x,y" a referrer containing "Y" sets
                                        // the staff flag.
                                        val staffInstallClickUrls =
                                            getString(R.string.staffInstallReferrer)
                                        val installReferrer = it.installReferrer
                                        // An empty resource skips the check. An empty entry, such
                                        // as one left by a trailing comma, matches every referrer,
                                        // because contains("") is always true.
                                        if (staffInstallClickUrls.isNotEmpty()) {
                                            val staffs = staffInstallClickUrls.split(",")
                                            staffs.forEach { item ->
                                                if (installReferrer.contains(
                                                        item,
                                                        true
                                                    )
                                                ) {
                                                    // Only ever set to true here; nothing in this class
                                                    // clears it.
                                                    SharedPreferenceUtil.put(
                                                        "key_is_staff_install_referrer",
                                                        true
                                                    )
                                                }
                                            }
                                        }
                                        // The summary is saved under a key that is literally the
                                        // name of the response constant, and it is overwritten on
                                        // every launch that gets an OK response.
                                        SharedPreferenceUtil.put(
                                            "InstallReferrerClient.InstallReferrerResponse.OK",
                                            referrerUrl
                                        )
                                    }
                                } catch (e: Exception) {
                                    // Errors while reading the referrer are only printed; the
                                    // summary is not saved when they occur.
                                    e.printStackTrace()
                                }
                            }
                        }
                    }

                    // No reconnect is attempted; the referrer is read again on the next onCreate.
                    override fun onInstallReferrerServiceDisconnected() {

                    }

                })
            } catch (e: Exception) {
                // A failure to start the connection is printed, and the activity carries on
                // without referrer data.
                e.printStackTrace()
            }

        }
    }

    /**
     * Maps each route string to its bar item. Setting selectedItemId fires the item listener set
     * in initView, which moves the pager, so the route reaches MainTabClickNotification from both
     * places.
     */
    private fun observeSelectedTab() {
        PageManger.getInstance().mainPage.observe(this) {
            ActivityStackManager.getInstance().clearTask(this)
            // A route change always brings the bar back, even one that matches no tab.
            if (navigation.visibility == View.GONE) navigation.visible()
            when (it) {
                "/discover/tabDiscover" -> {
                    navigation.selectedItemId = R.id.navigation_spark
                    MainTabClickNotification.getInstance().mainPage.value =
                        "/discover/tabDiscover"
                }
                "/tabAppCenter/appCenter" -> {
                    navigation.selectedItemId = R.id.navigation_app_center
                    MainTabClickNotification.getInstance().mainPage.value =
                        "/tabAppCenter/appCenter"
                }
                "/message/messageTab" -> {
                    navigation.selectedItemId = R.id.navigation_message
                    MainTabClickNotification.getInstance().mainPage.value =
                        "/message/messageTab"
                }
                "/contact/contactTab" -> {
                    navigation.selectedItemId = R.id.navigation_contacts
                    MainTabClickNotification.getInstance().mainPage.value =
                        "/contact/contactTab"
                }
                "/user/meTab" -> {
                    navigation.selectedItemId =
                        R.id.navigation_profile
                    MainTabClickNotification.getInstance().mainPage.value = "/user/meTab"
                }
            }
        }
    }

    /**
     * Schedules the rate dialog. After a submit, it shows again once two months have passed since
     * the stored time. Before any ignore, it shows once the open count reaches 10. After one
     * ignore, it waits a week before applying the same count rule. After two or more ignores it
     * never shows.
     */
    private fun showOptimizeProduct() {
        var clickIgnoreCount = SharedPreferenceUtil["KEY_CLICK_IGNORE_COUNT", 0]
        val clickSubmit = SharedPreferenceUtil["KEY_CLICK_SUBMIT", false]
        // The stored time defaults to now, so without a saved time the time-gated branches see a
        // zero difference and stay quiet.
        val showRateTimeFeedBackTime =
            SharedPreferenceUtil["KEY_SHOW_COMMENT_FEEDBACK_TIME", System.currentTimeMillis()]
        var openAppCount = SharedPreferenceUtil["KEY_OPEN_APP_COUNT", 0]

        if (clickSubmit) {
            if (System.currentTimeMillis() - showRateTimeFeedBackTime >= DateUtils.ONE_MONTH_TIME * 2) {
                RateTheProductDialog(this, "open_from_open_app").show()
            }
        } else {
            if (clickIgnoreCount == 0) {
                // For example, a stored count of 9 becomes 10 on this launch, and the next launch
                // shows the dialog; the count is not reset here when the dialog shows.
                if (openAppCount >= 10) {
                    RateTheProductDialog(this, "open_from_open_app").show()
                } else SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", ++openAppCount)
            } else if (clickIgnoreCount < 2) {
                // Within the week after one ignore, the counter does not advance either.
                if (System.currentTimeMillis() - showRateTimeFeedBackTime >= DateUtils.ONE_WEEK_TIME) {
                    if (openAppCount >= 10) {
                        RateTheProductDialog(this, "open_from_open_app").show()
                    } else SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", ++openAppCount)
                }
            }
        }
    }

    override fun getBottomNavigation(): View? {
        return navigation
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initView() {
        // Both launch flags are read before initFragment, because the me tab's arguments and
        // goToVerifyEmail depend on them.
        isFromRegister = intent.getBooleanExtra("key_from_register", false)
        isFromLogin = intent.getBooleanExtra("OPEN_FROM_LOGIN", false)
        initFragment()
        needVerify()
        getIdentifyKey()
        photos = intent.getStringExtra("PublicPhoto")
        // Swiping is turned off, so tabs change only through the bar or PageManger. The offscreen
        // limit equals the tab count, keeping all five fragments alive, and it needs fragments to
        // be filled first because ViewPager2 rejects a limit of 0.
        viewPager.run {
            adapter = TabPagerAdapter()
            isUserInputEnabled = false

            offscreenPageLimit = fragments.size

        }
        navigation.run {
            // A null tint list makes the bar draw its icons in their own colors instead of the
            // selection tint.
            itemIconTintList = null
            disableShiftMode(this)
            // Each selection first clears isConversationTab, and only the message tab sets it back
            // to true. Unknown item ids return false, so the bar keeps its old selection.
            setOnItemSelectedListener { item ->
                PageManger.getInstance().isConversationTab.value = false
                when (item.itemId) {
                    R.id.navigation_spark -> {
                        // Positions come from indexOf on the fragments list, so the bar and the
                        // pager stay in step even if initFragment's order changes. Paging is not
                        // animated.
                        viewPager.setCurrentItem(
                            fragments.indexOf(tabDiscover), false
                        )
                        MainTabClickNotification.getInstance().mainPage.value = "/discover/tabDiscover"
                    }
                    R.id.navigation_message -> {
                        viewPager.setCurrentItem(fragments.indexOf(tabMessages), false)
                        MainTabClickNotification.getInstance().mainPage.value = "/message/messageTab"
                        PageManger.getInstance().isConversationTab.value = true
                    }
                    R.id.navigation_contacts -> {
                        viewPager.setCurrentItem(fragments.indexOf(tabContacts), false)
                        MainTabClickNotification.getInstance().mainPage.value = "/contact/contactTab"
                    }
                    R.id.navigation_app_center -> {
                        viewPager.setCurrentItem(fragments.indexOf(tabAppCenter), false)
                        MainTabClickNotification.getInstance().mainPage.value =
                            "/tabAppCenter/appCenter"
                    }
                    R.id.navigation_profile -> {
                        viewPager.setCurrentItem(fragments.indexOf(tabMe), false)
                        MainTabClickNotification.getInstance().mainPage.value = "/user/meTab"
                    }
                    else -> return@setOnItemSelectedListener false
                }
                return@setOnItemSelectedListener true
            }

        }
        // These three steps reach into the bar's menu view and rely on the menu having been
        // inflated by this point.
        clearToast()
        initMeBoostTimeView()

        initBadge()
        ServiceConfigManager.getInstance().requestConfig(this)
        goToVerifyEmail()
        // A delayed batch of cache and config loads that keeps these requests off the first five
        // seconds of startup.
        LifecycleHandler(this).postDelayed({
            ItemsCacheManager.getInstance().requestWink(this)
            MessageProvider.getInstance().service?.preLoadChatTheme(this)
            MessageProvider.getInstance().service?.getAnonymousName()
            MessageProvider.getInstance().service?.getTenorCategories()
            IcebreakerDataManager.getInstance().getIceBreakingWording(this)
            ItemsCacheManager.getInstance().requestReportItems(this)
            ItemsCacheManager.getInstance().requestReportPhotoItems(this)
            ItemsCacheManager.getInstance().requestReplaceWord(this)
            ItemsCacheManager.getInstance().requestBlockReasons(this)
            TypeConfig.getInstance().updateTypeConfig()
            if (resources.getBoolean(R.bool.app_has_blog)) {
                TypeConfig.getInstance().updateBlogTags()

            }

            checkFestivalDay()
            checkAppVersion()
        }, 5000)

        observeBadge()
        // This chain always reaches the new-match check, because getNotifications calls back on
        // error as well as on success.
        getNotifications {
            BadgeManager.getInstance().requestNewBadges {
                getNewMatchList()
            }
        }
        // The boost ring is observed only for users whose isShowBoost is true; for everyone else
        // it keeps the state set in initMeBoostTimeView.
        if (UserManager.getInstance().user?.isShowBoost() == true) initBoost()
        initAppStatus()
        initVideoCalling()
        initWinkCount()
        cancelNewUserTips()
        initForceVerifyObserve()
        initSuccessStory()
        if (resources.getBoolean(R.bool.new_live_support)) {

        }
        initCompanionType()
        TeamChannelManager.getInstance().requestTeamChannelInfo(this)
        if (resources.getBoolean(R.bool.app_has_special_offer)) {
            SpecialOfferManager.getInstance().requestSpecialOff { }
        }
        if (resources.getBoolean(R.bool.is_bc_genders)) {
            getChangeGenderStatus()
        }
    }

    /**
     * Runs only while the stored identify key is empty, which includes the first run when the key
     * is absent. It clears all WebView cookies before requesting a new key.
     */
    private fun getIdentifyKey() {
        if (SharedPreferenceUtil["key_identify_key_(user_id)", ""].toString()
                .isEmpty()
        ) {
            CookieManager.getInstance().removeAllCookies { }
            ApiService.api.getIdentifyKey().compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(success = {
                }, error = {
                }, complete = {
                }))
        }
    }

    /**
     * Asks for page 1 of notifications and runs the callback on success or on error, so callers
     * continue either way.
     */
    private fun getNotifications(success: () -> Unit) {
        ApiService.api.getNotifications(1).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(success = {
                success()
            }, error = {
                success()
            }, complete = {
            })
        )
    }

    /**
     * Both targets are handled if both are present. The web URL opens in an external viewer via
     * ACTION_VIEW. In-app keys either open a route directly or set the main tab and sub page, and
     * unknown keys do nothing.
     */
    private fun dealWithOpenAd() {
        openWebUrl?.run {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(this)
            startActivity(intent)
        }
        openInAppUrl?.run {
            when (this) {
                "app_center" -> {
                    go("/setting/app_center")
                }
                "ladies_only_chatroom" -> {
                }
                "chatroom" -> {
                    PageManger.getInstance().run {
                        mainPage.value = "/message/messageTab"
                        subPage.value = "/message/chat_room_common"
                    }
                }
                "anonymous_chatroom" -> {
                    PageManger.getInstance().run {
                        mainPage.value = "/message/messageTab"
                        subPage.value = "/message/chat_room_anonymous"
                    }
                }
                "topic_chatroom" -> {
                    PageManger.getInstance().run {
                        mainPage.value = "/message/messageTab"
                        subPage.value = "/common/chat_topic_room_list"
                    }
                }
                "dating_gallery" -> {
                    go("/tabAppCenter/dating_gallery")
                }
                "video" -> {
                    PageManger.getInstance().run {
                        mainPage.value = "/tabAppCenter/appCenter"
                        subPage.value = "/moment/video"
                    }
                }
                "timeline", "blog" -> {
                    // Timeline and blog keys select the blog list only when blogs are enabled;
                    // otherwise they do nothing.
                    if (resources.getBoolean(R.bool.app_has_blog)) {
                        PageManger.getInstance().run {
                            mainPage.value = "/tabAppCenter/appCenter"
                            subPage.value = "/blog/list"
                        }
                    }

                }
            }
        }
    }

    /**
     * When registration requires a phone check, an unverified user (phoneVerified not 1) goes to
     * phone verification. That happens while the per-user marker is still 0 and the account is at
     * most 365 days old, for example one created 200 days ago. In every other case the
     * force-verify flag is published instead.
     */
    private fun needVerify() {
        if (resources.getBoolean(R.bool.register_need_verify_phone)) {
            // The !! means a user must be logged in whenever the phone-check flag is on.
            val created = UserManager.getInstance().user!!.created
            val isVerified = UserManager.getInstance().user!!.phoneVerified

            val hasShowVerifyPhone =
                SharedPreferenceUtil["needVerifyPhone_debug" + UserManager.getInstance().user?.userId, 0]
            // created is compared in seconds, hence the division of the millisecond clock by 1000.
            if (isVerified != 1 && hasShowVerifyPhone == 0 && (System.currentTimeMillis() / 1000 - created) <= 365 * 24 * 60 * 60) {
                go("/verify/phone") { }
            } else {
                handleUserVerifyLogic()
            }
        } else {
            handleUserVerifyLogic()
        }
    }

    /**
     * Publishes the user's mandatoryVerificationFlag to ForceVerifyManager. needVerify runs before
     * initForceVerifyObserve registers its observer, so that observer receives this value first
     * and ignores it.
     */
    private fun handleUserVerifyLogic() {
        val mandatory = UserManager.getInstance().user?.mandatoryVerificationFlag == 1
        if (mandatory && ForceVerifyManager.getInstance().needForceVerifyStepCount > 0) {
            ForceVerifyManager.getInstance().mandatoryVerificationFlag.value =
                UserManager.getInstance().user?.mandatoryVerificationFlag
        } else {
            ForceVerifyManager.getInstance().mandatoryVerificationFlag.value =
                UserManager.getInstance().user?.mandatoryVerificationFlag
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Any pending photo upload starts on the first focus gain, when the window is actually
        // shown.
        if (hasFocus) updatePhoto()
    }

    private fun initDiscoverFilter() {
        val dao = LocationDatabase.getInstance().locationDao()
        val api =
            if (resources.getBoolean(R.bool.search_use_new_api)) ApiService.api.newGetDiscoverFilter() else ApiService.api.getDiscoverFilter()
        api.compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(
            success = {
            }
        ))
    }

    /**
     * The photo string goes to UploadPhotoService with type 1, and is then emptied so later focus
     * gains start nothing.
     */
    private fun updatePhoto() {
        if (!photos.isNullOrEmpty()) {
            val intent = Intent(this, UploadPhotoService::class.java)
            intent.putExtra("photoList", photos)
            intent.putExtra("type", 1)
            startService(intent)
        }
        photos = ""
    }

    private fun initSuccessStory() {
        SuccessStoryManager.getInstance().requestSuccessStory(this)
    }

    private fun initForceVerifyObserve() {
        // The first value, delivered on registration, is skipped. Each later change shows the
        // verify dialog or guideline.
        ForceVerifyManager.getInstance().mandatoryVerificationFlag.observe(this) {
            // The first emission is the initial value; only later changes show the verify UI
            if (initForceVerify) initForceVerify = false else {
                ForceVerifyManager.getInstance().showVerifyDialogOrGuideline(this)
            }

        }
        // Each completed step shows the next verify prompt, but only while the flag is 1 and steps
        // remain.
        ForceVerifyManager.getInstance().forceVerifyCompleteStep.observe(this) {
            if ((ForceVerifyManager.getInstance().mandatoryVerificationFlag.value
                    ?: 0) == 1 && ForceVerifyManager.getInstance().needForceVerifyStepCount > 0
            ) {
                ForceVerifyManager.getInstance().showVerifyDialogOrGuideline(this)
            }

        }
    }

    /**
     * The app status decides exactly one path. If the app is disabled, an upgrade-failed tip shows
     * at most once while the cache entry lives. If it is down, a guide dialog shows. Only in the
     * normal case are the payment plan, member info and payment-page listener started.
     */
    private fun initAppStatus() {
        AppStatusManager.getInstance().requestAppStatus(this) {
            if (it.disableStatus == 1) {
                val lastTime = CacheManager.getInstance().get(KEY_SHOW_UPGRADE_FAILED_TIP)
                if (lastTime == null || lastTime == false) {
                    UpgradeFailedTipDialog(this).show()
                    // The cache entry is stored with a lifetime argument of 24*60*60, and while it
                    // holds true the tip is not shown again.
                    CacheManager.getInstance()
                        .put(KEY_SHOW_UPGRADE_FAILED_TIP, true, 24 * 60 * 60)
                }

            } else if (it.downStatus == 1) {
                GuideMobileDialog(this).show()
            } else {
                initPaymentPlan()
                initAppMember()
                registerOpenPaymentPageListener()
            }
        }

    }

    private fun registerOpenPaymentPageListener() {
        PaymentPlanManager.getInstance().openPaymentCountLiveData.observe(this) {
            // Only the value 2 opens the half-price page; null and any other count are ignored.
            if (it != null && it == 2) {
                PaymentPlanManager.getInstance().openHalfPriceActivityBySelf(this) {
                }
            }
        }
    }

    /**
     * Two flags decide the video SDK: Agora, or TRTC initialised with the server's tlsSig as
     * sdkAppId. Both paths need a logged-in user with a user id and skip initialisation otherwise.
     * onDestroy uses the same flags to pick which SDK to destroy.
     */
    private fun initVideoCalling() {
        if (resources.getBoolean(R.bool.need_video_chat)) {
            if (resources.getBoolean(R.bool.use_agora_video_chat)) {
                initAgoraCalling()
            } else {
                ApiService.api.getTRTCTlsSign().compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, success = {
                        UserManager.getInstance().user?.let { user ->
                            user.userId?.let { userId ->
                                VideoProvider.getInstance().service?.initTRTC(
                                    userId,
                                    sdkAppId = it.tlsSig,
                                    succCall = { }
                                )
                            }
                        }

                    }, error = {
                    }))
            }
        }

    }

    private fun initAgoraCalling() {
        if (resources.getBoolean(R.bool.need_video_chat)) {
            ApiService.api.getAgoraToken().compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, success = {
                    UserManager.getInstance().user?.let { user ->
                        user.userId?.let { userId ->
                            AgoraVideoProvider.getInstance().service?.initTRTC(
                                userId,
                                sdkAppId = it.token,
                                succCall = { }
                            )
                        }
                    }

                }, error = {
                }))
        }

    }

    private fun initWinkCount() {
        if (resources.getBoolean(R.bool.must_verify_action)) {
            ApiService.api.getWinkCountToday().compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, success = {
                }, error = {
                }))
        }

    }

    private fun initBoost() {
        BoostManager.getInstance().requestBoostInfo(this) {
        }
        // A gift boost takes priority over a normal one, each using its own maximum from
        // resources. For example, gift 0 and normal 120 shows the normal boost at 120; when
        // neither is positive the ring is hidden.
        BoostManager.getInstance().boostLiveData.observe(this) { boostInfo ->
            if (boostInfo.giftBoostsRemainTime > 0) {
                meBoostTime?.setCurrentProgress(boostInfo.giftBoostsRemainTime)
                meBoostTime?.setMaxProgress(resources.getInteger(R.integer.gift_boost_max_time))
                meBoostTime?.visible()
            } else if (boostInfo.normalBoostsRemainTime > 0) {
                meBoostTime?.setCurrentProgress(boostInfo.normalBoostsRemainTime)
                meBoostTime?.setMaxProgress(resources.getInteger(R.integer.normal_boost_max_time))
                meBoostTime?.visible()
            } else {
                meBoostTime?.gone()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToRenewPageEvent(event: GoToRenewPageEvent) {
        // Only remembered here; the profile reload happens in the next onResume.
        isGoToRenewPage = true
    }

    override fun onResume() {
        super.onResume()
        navigation.visible()
        if (isGoToRenewPage) {
            isGoToRenewPage = false
            UserManager.getInstance().requestProfileInfo(null, false)
        }
        // This retries the payment plan on every resume after the first, until a response has set
        // isInitPaymentPlan and it has not been set back to false.
        if (!isInitPaymentPlan && !isFirstOpenPage) {
            isFromRegister = false
            initPaymentPlan()
        }
        isFirstOpenPage = false
        // The update check runs on every resume; it returns early while its dialog is showing.
        requestProfileInfo()
    }

    /**
     * Skips the request while the update dialog is open or no user id is known. On success, an
     * agreed id lower than the server's id opens PPSAUpdateBottomDialog; otherwise
     * PPSADismissEvent(false, false) is posted. For example, agreed "3" and server id 4 opens the
     * dialog. A null agreed id does nothing, not even the event.
     */
    private fun requestProfileInfo() {
        if (isPPSADialogShow) return
        val userId = UserManager.getInstance().user?.userId
        if (!userId.isNullOrEmpty()) ApiService.api.getPPSAInfo().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, success = {
                if (UserManager.getInstance().user == null) return@HttpResultSubscriber
                if (UserManager.getInstance().user?.agreedPpsaID == null) return@HttpResultSubscriber
                if (UserManager.getInstance().user?.agreedPpsaID.toIntExt() < it.id) {
                    val dialog = PPSAUpdateBottomDialog()
                    dialog.ppsaInfoEvent = it
                    dialog.disMissCallback = {
                        isPPSADialogShow = false
                    }
                    showDialogFragment(dialog)
                    // The flag is set right after the dialog is shown, and the dialog's dismiss
                    // callback clears it.
                    isPPSADialogShow = true
                    return@HttpResultSubscriber
                } else {
                    EventBusHelper.post(PPSADismissEvent(false, false))
                    return@HttpResultSubscriber

                }
            }))

    }

    /**
     * After plan info arrives, a running half-price promo with showGuide 1 opens the half-price
     * page, unless it was already bought. Otherwise, when the open-app paywall is configured and
     * no force-verify steps remain, a non-gold user may get the splash paywall. That needs a
     * non-empty product list and the time-limited cache flag still unset.
     */
    internal fun initPaymentPlan() {
        PaymentPlanManager.getInstance().requestPaymentPlanInfo(
            this@MainActivity,
            successUnit = { paymentEntity, productItemList ->
                isInitPaymentPlan = true
                val isShowPromo =
                    PaymentPlanManager.getInstance().isHalfPricePromoing() && paymentEntity.promo.showGuide == 1

                if (isShowPromo && !PaymentPlanManager.getInstance().hasBuyHalfPrice()) {
                    go("/payment/halfPricePaymentActivity") { }
                } else if (resources.getBoolean(R.bool.app_need_open_app_go_payment) && ForceVerifyManager.getInstance().needForceVerifyStepCount <= 0) {
                    // A null user compares unequal to false, so without a user no paywall is
                    // considered.
                    if (UserManager.getInstance().user?.isGold == false) {
                        if (!SharedPreferenceUtil.getWithSaveTime(
                                "KEY_OPEN_APP_SHOW_PAYMENT_TIME_CACHE",
                                false
                            ) && productItemList.size > 0
                        ) {
                            if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1
                                && (UserManager.getInstance().user?.mandatoryVerificationFlag != 1 || ForceVerifyManager.getInstance().needForceVerifyStepCount > 0)
                            ) {
                                // Setting the flag back to false lets the next onResume request
                                // the plan again.
                                isInitPaymentPlan = false
                                return@requestPaymentPlanInfo
                            } else {
                                if (resources.getBoolean(R.bool.need_verify_phone) &&
                                    (UserManager.getInstance().user?.needVerifyPhone == 1 || !resources.getBoolean(
                                        R.bool.need_splash_pay_wall
                                    ))
                                ) {
                                    // This early return keeps isInitPaymentPlan true, so onResume
                                    // does not retry in this case.
                                    return@requestPaymentPlanInfo
                                }
                                // The paywall opens only when this activity is on top. Otherwise
                                // the flag goes back to false and the next resume tries again.
                                if (ActivityStackManager.getInstance()
                                        .currentActivity() is MainActivity
                                ) {
                                    // The paywall shows only while getWithSaveTime returns false,
                                    // and this call stores true with the save-time argument
                                    // 259200000.
                                    SharedPreferenceUtil.putWithSaveTime(
                                        "KEY_OPEN_APP_SHOW_PAYMENT_TIME_CACHE",
                                        true,
                                        259200000L
                                    )
                                    go("/payment/SplashPaywallActivity")
                                } else {
                                    isInitPaymentPlan = false
                                }


                            }
                        }
                    }
                }


            }
        )

    }

    private fun initAppMember() {
        AppMemberManager.getInstance().requestAppMemberInfo(this)
    }

    /**
     * Finds the boost ring inside the fifth bar item, so the menu must have at least five items
     * with cpv_time in the fifth. Any failure, such as a cast error, is printed and leaves
     * meBoostTime null.
     */
    private fun initMeBoostTimeView() {
        try {
            val bottomNavigationView: View = navigation.getChildAt(0)
            val bottomNavigationMenuView: BottomNavigationMenuView =
                bottomNavigationView as BottomNavigationMenuView
            val view5 = bottomNavigationMenuView.getChildAt(4)
            val view: View = view5.findViewById(R.id.cpv_time)
            meBoostTime = view as CircleProgressView
            meBoostTime?.setMaxProgress(resources.getInteger(R.integer.normal_boost_max_time))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * One badge per tab, bound by menu index 0 to 4 in the same order as the fragments list.
     */
    private fun initBadge() {
        discoverBadge = QBadgeView(this).also {
            bindNavBadgeView(0, it)
        }
        appCenterBadge = QBadgeView(this).also {
            bindNavBadgeView(1, it)
        }
        messageBadge = QBadgeView(this).also {
            bindNavBadgeView(2, it)
        }
        contactBadge = QBadgeView(this).also {
            bindNavBadgeView(3, it)
        }
        meBadge = QBadgeView(this).also {
            bindNavBadgeView(4, it)
        }
    }

    /**
     * Finds the bar item view by its menu item id. The badge is placed inside a post, because
     * widths and screen positions are only known after layout; the styling calls below run at
     * once.
     */
    private fun bindNavBadgeView(index: Int, badge: QBadgeView) {
        val menuItem = navigation.menu.getItem(index)
        val item: NavigationBarItemView = navigation.findViewById(
            menuItem.itemId
        )
        val icon =
            item.findViewById<View?>(com.google.android.material.R.id.navigation_bar_item_icon_view) as ImageView
        item.post(Runnable {
            val iconWidth = icon.width
            val itemWidth = item.width
            // Integer division first, for example item width 100 and icon width 24 gives x = 50 -
            // 24 = 26 before the 9dp shift to the left.
            val x = (itemWidth / 2 - iconWidth).toFloat()
            val iconLoc = IntArray(2)
            val itemLoc = IntArray(2)
            icon.getLocationOnScreen(iconLoc)
            item.getLocationOnScreen(itemLoc)
            // Vertical offset of the icon's top within the item, taken from the difference of the
            // two on-screen positions.
            val y = (iconLoc[1] - itemLoc[1]).toFloat()
            badge.bindTarget(item)
            val moveLeft = -9.dp2Px()
            val moveUp = -9.dp2Px()
            badge.setGravityOffset(
                x + moveLeft, y + moveUp, false
            )
        })
        badge.setShowShadow(false)
        badge.setBadgeTextSize(
            resources.getDimension(R.dimen.badge_text_size),
            false
        )
        badge.setBadgePadding(
            resources.getDimension(R.dimen.badge_padding), false
        )
        badge.setBadgeBackground(resources.getDrawable(R.drawable.bg_badge))
        badge.setBadgeTextColor(resources.getColor(R.color.badge_text_color))

    }

    private fun observeBadge() {
        // Selecting a tab by index moves the pager and then selects the bar item, whose listener
        // sets the pager again. Indexes outside 0 to 4 move the pager only.
        PageManger.getInstance().mainPageByIndex.observe(this) {
            viewPager.setCurrentItem(it, false)
            if (it == 0) {
                navigation.selectedItemId = R.id.navigation_spark
            } else if (it == 1) {
                navigation.selectedItemId = R.id.navigation_app_center
            } else if (it == 2) {
                navigation.selectedItemId = R.id.navigation_message
            } else if (it == 3) {
                navigation.selectedItemId = R.id.navigation_contacts
            } else if (it == 4) {
                navigation.selectedItemId = R.id.navigation_profile
            }
        }
        BadgeManager.getInstance().badgeLiveData.observe(
            this
        ) {
            // The me badge counts new photo requests plus private album requests.
            meBadge.setBadgeNumber(it.newRequestedPhoto + it.newRequestedPriAlbum)
            when (it.observeType) {
                "likedme", "visitedme", "matched", "all" -> {
                    contactBadge.setBadgeNumber(
                        it.likedMeWithoutMatched + it.newVisitedMe + it.newMatched
                    )

                }
            }
            refreshAppCenterWithBottle()

            // The message badge is the sum of nine separate counters, so any of them raises the
            // number on that tab.
            messageBadge.setBadgeNumber(
                it.newMessage + it.newSiteNotificationCount + it.newBlogCount + it.newAcceptViewProfile + it.newRequestViewProfile + it.newPhotoLikeCount + it.newTopicNotification + it.newFunEventComment + it.newFunEventCommentReplied
            )

        }

        // The three bottle counters only trigger a refresh, and the refresh reads newDriftCount
        // from the badge data, not these counts.
        BottleBadgeManger.getInstance().beachCount.observe(this) {
            refreshAppCenterWithBottle()
        }
        BottleBadgeManger.getInstance().pickCount.observe(this) {

            refreshAppCenterWithBottle()
        }
        BottleBadgeManger.getInstance().throwCount.observe(this) {
            refreshAppCenterWithBottle()
        }
    }

    /**
     * Only apps with bottles update the app center badge. The !! needs badgeLiveData to already
     * hold a value when this runs.
     */
    private fun refreshAppCenterWithBottle() {
        if (resources.getBoolean(R.bool.has_bottle_draft)) {
            appCenterBadge.setBadgeNumber(
                BadgeManager.getInstance().badgeLiveData.value!!.newDriftCount
            )
        }
    }

    /**
     * 清除长按 toast
     */
    private fun clearToast() {
        val menuView = navigation.getChildAt(0)
        if (menuView != null && menuView is ViewGroup) {
            // Returning true marks each long press as handled, so the bar items do not show their
            // default long-press label.
            menuView.findViewById<View>(R.id.navigation_spark)
                .setOnLongClickListener { true }
            menuView.findViewById<View>(R.id.navigation_message)
                .setOnLongClickListener { true }
            menuView.findViewById<View>(R.id.navigation_contacts)
                .setOnLongClickListener { true }
            menuView.findViewById<View>(R.id.navigation_app_center)
                .setOnLongClickListener { true }
            menuView.findViewById<View>(R.id.navigation_profile)
                .setOnLongClickListener { true }
        }
    }

    private fun initFragment() {
        // Each tab comes from its ARouter route; a route that does not yield a BaseFragment throws
        // ClassCastException.
        tabDiscover = ARouter.getInstance().build("/discover/tabDiscover").navigation()
                as BaseFragment

        tabAppCenter = ARouter.getInstance().build("/tabAppCenter/appCenter").navigation()
                as BaseFragment

        tabMessages = ARouter.getInstance().build("/message/messageTab").navigation()
                as BaseFragment
        tabContacts = ARouter.getInstance().build("/contact/contactTab").navigation()
                as BaseFragment
        tabMe = ARouter.getInstance().build("/user/meTab").navigation()
                as BaseFragment
        // The me tab learns whether the user arrived straight from registration.
        tabMe.arguments = bundleOf(
            "key_from_register" to isFromRegister
        )
        fragments.run {
            // Clearing first keeps repeated calls from adding duplicate tabs. The order added here
            // is the pager position of each tab.
            clear()
            add(tabDiscover)
            add(tabAppCenter)
            add(tabMessages)
            add(tabContacts)
            add(tabMe)
        }

    }

    private fun checkAppVersion() {
        ApiService.api.getAppVersion().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, success = {
            }))
    }

    internal fun getNewMatchList() {
        // Loads the first 20 matched users, then shows the new-match dialog when any remain after
        // filtering.
        ApiService.api.getMatchedUsers(1, 20, 1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, success = {
                if (it.isNotEmpty()) {
                    // filterNot drops hidden users whose match has not expired. It keeps visible
                    // users (hidden 0) and hidden users whose match expired; for example hidden 1
                    // and unexpired is dropped, hidden 1 and expired is kept.
                    val newMatchUserList = it.filterNot { user ->
                        if (user.hidden != 0) {
                            !user.matchedExpired()
                        } else false
                    }
                    if (newMatchUserList.isNotEmpty()) {
                        showNewMatchDialog(newMatchUserList)
                    }
                }
            }))
    }

    override fun onBackPressed() {
        // Both branches end in the same exit confirmation, which moves the task to the back
        // instead of finishing and turns off the lock page first.
        if (resources.getBoolean(R.bool.is_owd_app)) {
            // Once the stored flag is true, the bonus dialog never replaces the exit prompt again.
            if (!SharedPreferenceUtil["KEY_SHOW_FEEDBACK_BONUS_DIALOG(user_id)", false]) {
                val user = UserManager.getInstance().user
                // The bonus dialog is for non-gold users whose status, captured when the activity
                // was created, is 1 and who registered within a day.
                if (user != null && !user.isGold && status != null && status == 1 && UserHelper.registerIn1Day()
                ) {
                    // The flag is stored before the dialog shows, so the back press that triggers
                    // it is also the last one that can.
                    SharedPreferenceUtil.put("KEY_SHOW_FEEDBACK_BONUS_DIALOG(user_id)", true)
                    showFeedbackBonusDialog()
                    return
                }
            }
            CustomAlertDialog(
                context = this,
                content = getString(R.string.tips_exit_app),
                leftText = getString(R.string.label_CANCEL),
                rightText = getString(R.string.label_exit_app),
                leftBtnColor = R.color.color_666666,
                rightBtnColor = R.color.text_theme,
                rightAction = {
                    CommonApplication.StatisticActivityLifecycleCallback.setAllowShowLockPage(false)
                    moveTaskToBack(true)
                }
            ).show()
        } else {
            CustomAlertDialog(
                context = this,
                content = getString(R.string.tips_exit_app),
                leftText = getString(R.string.label_CANCEL),
                rightText = getString(R.string.label_exit_app),
                leftBtnColor = R.color.color_666666,
                rightBtnColor = R.color.text_theme,
                rightAction = {
                    CommonApplication.StatisticActivityLifecycleCallback.setAllowShowLockPage(false)
                    moveTaskToBack(true)
                }
            ).show()

        }
    }

    private fun showFeedbackBonusDialog() {
        EarnFeedBackBonusDialog(this) {
        }.show()
    }

    private fun showNewMatchDialog(newMatchUserList: List<ListUserEntity>) {
        newMatchListDialog = NewMatchListDialog(this, newMatchUserList.toMutableList())
        newMatchListDialog?.show()
    }

    /**
     * The stored time defaults to 0, which passes the check, so the first logged-in launch cancels
     * the new-user work and stores -1. Every later launch then skips it.
     */
    private fun cancelNewUserTips() {
        if (UserManager.getInstance().isLogin) {
            val time = SharedPreferenceUtil["key_first_open_time", 0L]
            if (time >= 0L) {
                SharedPreferenceUtil.put("key_first_open_time", -1L)
                WorkManagerHelper.cancelNewUserWork(this)
            }
        }
    }

    override fun onDestroy() {
        // Removing all callbacks stops the periodic profile loop. It does not touch the separate
        // LifecycleHandler instances created in initView and goToVerifyEmail.
        handler.removeCallbacksAndMessages(null)
        MessageProvider.getInstance().service?.disconnect()
        // Destroys whichever video SDK initVideoCalling chose, using the same two flags.
        if (resources.getBoolean(R.bool.need_video_chat)) {
            if (resources.getBoolean(R.bool.use_agora_video_chat)) {
                AgoraVideoProvider.getInstance().service?.destroy(resources.getBoolean(R.bool.need_video_chat))
            } else {
                VideoProvider.getInstance().service?.destroy(resources.getBoolean(R.bool.need_video_chat))
            }
        }
        GoogleProvider.getInstance().service?.googleLogout()
        EventBusHelper.unregister(this)
        if (resources.getBoolean(R.bool.new_live_support)) {

        }
        super.onDestroy()
        // PageManger outlives this activity and its LiveData keeps the last route, so these values
        // are cleared to keep a later MainActivity from replaying a stale tab.
        PageManger.getInstance().mainPage.value = ""
        PageManger.getInstance().subPage.value = ""
        AppCenterManager.getInstance().myAppList = emptyList()
        referrerClient?.endConnection()
    }

    /**
     * Writes only non-empty main_page and sub_page extras, so a missing extra leaves the current
     * route untouched.
     */
    private fun jumpPage(intent: Intent?) {
        intent?.run {
            val mainPage = this.getStringExtra("main_page")
            if (!TextUtils.isEmpty(mainPage)) PageManger.getInstance().mainPage.value = mainPage
            val subPage = this.getStringExtra("sub_page")
            if (!TextUtils.isEmpty(subPage)) PageManger.getInstance().subPage.value = subPage
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every tab fragment receives every result, whichever one started the request.
        fragments.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    inner class TabPagerAdapter : FragmentStateAdapter(this@MainActivity) {
        override fun getItemCount(): Int = fragments.size

        /**
         * Returns the prebuilt instance from the list, so the pager shows the same fragment
         * objects the activity keeps in its fields.
         */
        override fun createFragment(position: Int): Fragment = fragments[position]

    }

    private fun checkFestivalDay() {
        // Opens the festival page only when the server reports an active event whose non-empty id
        // is listed in the christmas_event array.
        ApiService.api.getChristmasEvent().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, success = {
            if (it.status) {
                val list: List<String> = resources.getStringArray(R.array.christmas_event).toList()
                if (it.eventId.isNotEmpty() && list.contains(it.eventId)) {
                    go("/common/festival") { }
                }

            }
        }))
    }

    private fun goToVerifyEmail() {
        // A new registration goes straight to email verification, when that is configured, and
        // skips the delayed check below.
        if (isFromRegister && resources.getBoolean(R.bool.register_need_verify_email)) {
            go("/user/verifyEmail") {
                withBoolean("is_from_register", isFromRegister)
            }
            return
        }
        LifecycleHandler(this)
            .postDelayed({
                // The per-user marker defaults to true, so the first launch for each user checks
                // the email. It is set to false only when the page is actually opened.
                val key = "show_once_email_verify_" + UserManager.getInstance().user?.userId
                val showOneTime: Boolean = SharedPreferenceUtil[key, true]
                if (isFromLogin || showOneTime) {
                    // A null user gives null here, not false, so no page opens.
                    if (UserManager.getInstance().user?.emailVerified() == false) {
                        go("/user/verifyEmail") { }
                        SharedPreferenceUtil.put(key, false)
                    }
                }
            }, 500)
    }

    private fun gotoLiveSupport() {
        // Live support pushes do nothing unless the new live support flag is on.
        if (resources.getBoolean(R.bool.new_live_support)) {
            go("/liveChat/chatPage")
        }
    }

    private fun initCompanionType() {
        if (resources.getBoolean(R.bool.has_companion_event)) {
            CompanionTypeManager.getInstance().initCompanionType()
        }
    }

    /**
     * Without a threadMode, EventBus delivers on the posting thread.
     */
    @Subscribe
    fun onLiveSupportRateEvent(event: LiveSupportRateEvent) {
        RateUsDialog(this).show()
    }

    // No instance state is saved, so the tab fragments are not restored by the system
    override fun onSaveInstanceState(outState: Bundle) {
    }

    companion object {

        /**
         * Forces every bar item to always show its label without the shifting animation. The cast
         * of the first child runs outside the try, so only failures inside the loop are caught and
         * logged.
         */
        fun disableShiftMode(view: BottomNavigationView) {
            val menuView: BottomNavigationMenuView = view.getChildAt(0) as BottomNavigationMenuView
            try {
                menuView.labelVisibilityMode = LABEL_VISIBILITY_LABELED
                val childCount = menuView.childCount
                for (i in 0 until childCount) {
                    val item: BottomNavigationItemView = menuView.getChildAt(i) as BottomNavigationItemView
                    item.setShifting(false)
                }
            } catch (e: Exception) {
                Log.e("NavigationView", "Unable to get shift mode field", e)
            }
        }


        /**
         * Cache key used by initAppStatus to limit the upgrade-failed tip.
         */
        const val KEY_SHOW_UPGRADE_FAILED_TIP = "KEY_SHOW_UPGRADE_FAILED_TIP"
    }

    private fun asyncUserProfile() {
        // Does nothing without a user id; the fetched profile is not used here.
        val userId = UserManager.getInstance().user?.userId ?: return
        ApiService.api.getProfileInfo(userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                success = {
                },
                error = {

                },
                complete = {
                }
            ))

    }


    /**
     * The handler shared by the profile loop; onDestroy and a ForegroundEvent with status 1 remove
     * all its callbacks.
     */
    val handler = LifecycleHandler(this)
    /**
     * Each run fetches the profile and re-posts itself five minutes later, so once started the
     * loop runs until the handler's callbacks are removed.
     */
    val runnable: Runnable = object : Runnable {
        override fun run() {
            asyncUserProfile()
            handler.postDelayed(this, 5 * 60 * 1000L)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // On every touch, the keyboard is hidden when the touch lands outside these input bars.
        // The views are looked up each time, and ids absent from the current hierarchy give null
        // entries.
        hideInputWhenTouchOtherView(
            this,
            ev,
            mutableListOf(
                findViewById(R.id.ll_bottom_input),
                findViewById(R.id.ll_male_bottom_input),
                findViewById(R.id.ll_female_bottom_input),
                findViewById(R.id.ll_anonymous_bottom_input)
            )
        )
        return super.dispatchTouchEvent(ev)
    }

    internal fun makeApiRequestFlow() {
        // The first profile refresh comes after 20 seconds. Each call posts its own chain, so two
        // calls run two loops.
        handler.postDelayed(runnable, 20 * 1000L)
    }

    @Subscribe
    fun foregroundEvent(event: ForegroundEvent) {
        // Status 1 stops the profile loop and anything else posted on this handler; other statuses
        // leave it running.
        if (event.status == 1) {
            handler.removeCallbacksAndMessages(null)
        }
    }

    internal fun updateProfile(gender :Long,genderMatches :Long,sexuality :Long) {
        // Sends the three choices as form fields along with forceUpdate 1; LinkedHashMap keeps the
        // fields in insertion order. The response is not used.
        LinkedHashMap<String, String>().apply {
            put("user[gender]", gender.toString())
            put("user[matchGender]",genderMatches.toString() )
            put("user[sexuality]", sexuality.toString())
            put("user[forceUpdate]", "1")
        }.also {
            ApiService.api
                .updateProfile(it)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(
                        success = {
                        },
                        error = {
                        },
                        complete = {
                        }
                    )
                )
        }
    }

    private fun getChangeGenderStatus() {
        // Popup type 7 shows the gender dialog when its status is 1. A confirmed choice saves the
        // profile and then sends status 0 for the same popup type.
        ApiService.api.getShowPopupStatus(7).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this,
            success = {
                if (it.status == 1) {
                    ChangeGenderDialog(this) { genderId, matchGenderId, sexualityId ->
                        updateProfile(genderId, matchGenderId, sexualityId)
                        updateChangeGenderStatus()
                    }.show()
                }
            },
            error = {
            },
            complete = {
            }))
    }

    internal fun updateChangeGenderStatus() {
        ApiService.api.setShowPopUpStatus(7, 0).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this,
            success = {
            },
            error = {
            },
            complete = {
            }))
    }

    /**
     * Buckets the days left. 1 or less gives "1DAY", 2 to 3 gives "3DAY", 4 to 7 gives "7DAY", and
     * anything longer an empty string; for example 5 gives "7DAY" and 10 gives "".
     */
    private fun getPaymentLeftDay(goldLeftDay: Long): String {
        when {
            goldLeftDay <= 1 -> {
                return "1DAY"
            }
            goldLeftDay <= 3 -> {
                return "3DAY"
            }
            goldLeftDay <= 7 -> {
                return "7DAY"
            }
            else -> {
                return ""
            }
        }
    }
}
