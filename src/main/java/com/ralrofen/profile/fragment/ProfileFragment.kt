/*
 * Shows one user's profile as a horizontal, snapping photo strip above a vertical list of info
 * sections, with like, wink, message and rematch buttons, and swaps in a hidden or blocked panel
 * when the profile cannot be shown. The id arrives through the activity-scoped
 * UserProfileViewModel; setUserInfo seeds userEntity from the own user or a JSON copy of the list
 * entry, and requestProfile draws any cached profile through setData before getProfileInfo
 * replaces it or maps an error code to showHidden. Side requests for help text, work history, fun
 * questions, tags and life wish patch the adapters as they return, and their results are kept in
 * fields so a later full profile keeps them. EventBus subscribers, registered in onCreateView and
 * removed in onDestroyView, keep userEntity and both adapters in step with changes made on other
 * screens. Most actions pass through verification and through unblock or unhide gates before they
 * call the API.
 */
package com.ralrofen.profile.fragment

import android.content.Context
import android.graphics.PointF
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.KEY_WINK
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.data.entity.LifeWishEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.common.dialog.GetPrideMonthSuccessPopWindow
import com.ralrofen.common.dialog.MatchDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.dialog.VerifyDialog
import com.ralrofen.common.dialog.WinkDialog
import com.ralrofen.common.dialog.WinkLimitDialog
import com.ralrofen.common.event.BackToTopProfileEvent
import com.ralrofen.common.event.CancelLikeUserPhotoEvent
import com.ralrofen.common.event.DeleteProfilePhotoCommentEvent
import com.ralrofen.common.event.EditPhotoEvent
import com.ralrofen.common.event.FirstIdeaLikeChangeEvent
import com.ralrofen.common.event.LightUpPrideMonthEvent
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.event.NeedNextAnswerQuestionEvent
import com.ralrofen.common.event.NewProfileCommentEvent
import com.ralrofen.common.event.NewProfilePhotoCommentEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PhotoBrowserEvent
import com.ralrofen.common.event.PhotoBrowserRemindEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.PrivateNoteEvent
import com.ralrofen.common.event.ProfileCommentEvent
import com.ralrofen.common.event.SharePrivatePhoto
import com.ralrofen.common.event.SharePrivatePhotoEvent
import com.ralrofen.common.event.UpdateFriendlyJokeEvent
import com.ralrofen.common.event.UpdateHideFromSearchEvent
import com.ralrofen.common.event.UpdateProfileCommentEvent
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.BundleContent
import com.ralrofen.common.router.RoutePageConstant
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.common.viewmodel.WanderAroundUserProfileViewModel
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.appendUrlSuffix
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.intArray
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.utils.visibleViews
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.fragment.merge.UploadPhotoTipAction
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.NotificationCategoryEnum
import com.ralrofen.profile.ProfileTopViewCallback
import com.ralrofen.profile.R
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.profile.adapter.UserProfileAdapter
import com.ralrofen.profile.adapter.UserProfilePhotosAdapter
import com.ralrofen.profile.dialog.IceBreakDialog
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ok.WsManager
import ok.listener.WsStatusListener
import okhttp3.Response
import okio.ByteString
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered with ARouter under this path, so other modules can create the fragment by route
 * instead of by class.
 */
@com.alibaba.android.arouter.facade.annotation.Route(path = "/profile/userProfile/fragment")
class ProfileFragment : BaseFragment() {
    /**
     * The string constants hold the same keys and values that analysisLog and setData write as
     * literals; the HIDE_* codes choose the panel text and the More-menu rule in showHidden.
     */
    companion object {
        const val PAGE_TYPE = "Page Type"
        const val VERIFIED = "Verified"
        const val VERIFIED_YES = "Yes"
        const val VERIFIED_NO = "No"

        const val PENDING = "Pending"
        const val HIDDEN = "Hidden"
        const val BLOCKED = "Blocked"
        const val BLOCKED_ME = "Blocked_me"
        const val NORMAL = "Normal"

        /**
         * Passed to showHidden; any value other than HIDE_BLOCKED_ME or HIDE_BLOCKED falls through
         * to the hidden-profile text.
         */
        const val HIDE_HIDDEN = 0
        const val HIDE_BLOCKED_ME = 1
        const val HIDE_BLOCKED = 2
    }

    // 页面来源
    private var pageFrom: String? = null
    /**
     * Summary entry delivered with the id by the view model. setUserInfo copies it through JSON
     * into a UserEntity so the page can draw before the full profile arrives, and loadActionButton
     * and the hidden-error branch read its hide and blocked-me flags.
     */
    private var listUserEntity: ListUserEntity? = null

    /**
     * Read only by showNavButton; while it is false, preview mode hides the action buttons there.
     */
    private var isFromSearch: Boolean = false//搜索页面
    /**
     * Becomes true only when getProfileInfo answers for the current userId, and goes back to false
     * when the observed id changes. setData uses it to keep the photo placeholder away once real
     * data has loaded, and pushes it into userAdapter.
     */
    private var requestProfileSuccess: Boolean = false

    /**
     * Holds the count computed by getFunQuestion, because the profile response replaces userEntity
     * and would otherwise lose it; the success handler copies it back.
     */
    private var tempSameQuestionCount: Int = 0//临时缓存

    // ProfileTopView回调
    private var profileTopViewCallback: ProfileTopViewCallback? = null

    /**
     * Id of the profile on screen; only the getUserInfo observer changes it. The profile response
     * compares against it so an answer for a previous user is dropped.
     */
    var userId: String? = null
    /**
     * Profile being drawn. It is replaced by setUserInfo, by the cache in requestProfile, by the
     * server response, by saveErrorUser's placeholder and by dealLikePhoto; null means there is
     * nothing to draw yet.
     */
    var userEntity: UserEntity? = null

    /**
     * True when the shown id is the logged-in user's own id; recomputed in initView and
     * setUserInfo. In preview the action buttons stay hidden and UserManager's own user is the
     * data source.
     */
    private var isPreview: Boolean = false//本人预览本页
    /**
     * Last life-wish reply; setData(true) puts it back onto a freshly fetched userEntity, which
     * arrives without it.
     */
    private var wishEntity: LifeWishEntity? = null
    /**
     * Kept so the clickable span inside the dialog can dismiss it after starting the upgrade flow.
     */
    private var winkUpgradeDialog: CustomAlertDialog? = null//wink升级弹窗

    /**
     * The custom smooth scroller built in initRecycler asks this manager for its scroll vector, so
     * the scroller only serves the info list.
     */
    private var userInfoLayoutManager: LinearLayoutManager? = null//基础信息布局管理器
    /**
     * Used with pagerSnapHelper to turn the snapped photo view back into an adapter position.
     */
    private var photoLayoutManager: LinearLayoutManager? = null//照片布局管理器
    /**
     * Taken from userEntity in setData and cleared by a successful rematch. While true, like, wink
     * and message are hidden and the rematch button and expired banner can show.
     */
    private var matchedExpired: Boolean = false//匹配失效
    /**
     * True while the three action buttons are slid down during a scroll. It makes
     * actionBtnScrollAnim animate them out once per scroll and lets the timer restore them once.
     */
    var scrollHideActionBtn = false

    /**
     * Adapter positions of the first private (1002), luxury (1003) and pet (1007) items in the
     * photo strip, or -1 when that type is absent; calculatePhotoPosition refreshes all three
     * after each setPhotos.
     */
    private var firstIndexOfPrivate = -1
    private var firstIndexOfLuxury = -1
    private var firstIndexOfPet = -1
    /**
     * Last non-empty tag list from requestCustomizedTags, copied onto every fresh profile response
     * so the tags are not lost when userEntity is replaced.
     */
    private var mCustomizedTags: List<CustomizedHobbyEntity>? = null//自定义标签

    /**
     * True when the fragment has no arguments at all; otherwise the stored flag, which getBoolean
     * reads as false when the key is absent. When false, the go-to-search button on the hidden
     * panel is removed.
     */
    private var showGoSearch: Boolean = false//是否显示Go to search 按钮
    /**
     * Analytics page type. setData's hidden and blocked branches set it, analysisLog replaces it
     * with "Pending" for pending profiles, and the report route sends it along.
     */
    private var pageType: String? = null
    /**
     * Album the photo strip should open: -1 lets jumpToPhotoAlbum choose, and 2 is honoured only
     * while privateAlbumStatus is 1. Set from arguments, the view model and the share flow; a
     * successful unshare resets it to -1.
     */
    private var jumpToAlbum: Int = -1
    /**
     * Help-center text kept so setData can put it on every userEntity it draws, including ones
     * fetched after the text arrived.
     */
    private var helpString: String? = null

    /**
     * Makes the horizontal photo list stop on one photo per swipe; the scroll listener asks it
     * which view is snapped.
     */
    private val pagerSnapHelper: PagerSnapHelper = PagerSnapHelper()

    /**
     * Private accessors for the bound lists and lazy adapters; each JvmName sets the JVM name the
     * getter compiles to.
     */
    @JvmName("infoRecyclerView") private fun getInfoRecycler(): RecyclerView = infoRecycler
    @JvmName("photoRecyclerView") private fun getPhotoRecycler(): RecyclerView = photoRecycler
    @JvmName("photosAdapter") private fun getUserPhotoAdapter(): UserProfilePhotosAdapter = userPhotoAdapter
    @JvmName("profileAdapter") internal fun getUserAdapter(): UserProfileAdapter = userAdapter

    /**
     * Shared with the hosting activity, which feeds the id, the open source, More clicks and album
     * requests through it to this fragment.
     */
    private val userModel by activityViewModels<UserProfileViewModel>()
    /**
     * Also activity-scoped; only its clickAction counter is used here, and only for guests.
     */
    private val wanderAroundViewModel by activityViewModels<WanderAroundUserProfileViewModel>()

    /**
     * Evaluated once, at the first access, which happens when userAdapter is built in
     * initRecycler.
     */
    private val isGuest by lazy {
        UserManager.getInstance().isGuest()
    }

    // True while the current user's account is less than one day old
    private val registerIn1Day by lazy {
        UserManager.getInstance().user?.createdAt?.let { createdAt ->
            val theTimeStartToCountDown = kotlin.runCatching {
                val theFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                theFormat.parse(createdAt)?.time?.plus(TimeUnit.DAYS.toMillis(1)) ?: 0L
            }.getOrDefault(0L)
            System.currentTimeMillis() < theTimeStartToCountDown
        } ?: false
    }

    /**
     * Built on first access in initRecycler, with isPreview and userEntity as they are at that
     * moment. setData later pushes the live values through setPreview and setPhotos, and a photo
     * tap opens jumpBrowser.
     */
    private val userPhotoAdapter by lazy {
        UserProfilePhotosAdapter(
            this,
            isPreview,
            userEntity,
            RequestStatusCheckAction(this),
            {},
            { photo: PhotoEntity ->
                jumpBrowser(photo)
            },
            StatusCheckAction(this)
        )
    }
    /**
     * Constructor values are a snapshot taken at first access. setData reassigns pageFrom,
     * isPreview, requestProfileSuccess, isFromRequest and userEntity on every redraw, so those
     * assignments hold the live values; the share callback always passes false, which revokes
     * without the confirmation dialog.
     */
    internal val userAdapter by lazy {
        val userAdapter = UserProfileAdapter(
            lifecycleOwner = this,
            pageFrom = pageFrom,
            isPreview = isPreview,
            requestProfileSuccess = requestProfileSuccess,
            shareMyPrivateAlbum = { shareMyPrivateAlbum(false) },
            unblock = UnblockRequestHandler(this),
            firstIdeaLike = ::likePerfectRequest,
            showPhotoAlbum = ShowPhotoAlbumHandler(this),
            isMyProfile = isPreview,
            privateNote = EditNoteOrUnblockAction(this)
        )
        if (isGuest) {
            // Guests only count taps; the count is observed elsewhere
            userAdapter.setOnItemChildClickListener { _, _, _ ->
                val clickAction = wanderAroundViewModel.clickAction
                // A null counter is treated as 0, so the first tap stores 1 and each later tap
                // adds one.
                clickAction.value = (clickAction.value ?: 0) + 1
            }
        }
        userAdapter
    }

    /**
     * Created with this fragment as owner; it delays the message button's spring by 100 ms so it
     * rises after like and wink.
     */
    private val lifecycleHandler by lazy {
        LifecycleHandler(this)
    }

    /**
     * Attached to the shared WebSocket manager in initView and removed in onDestroyView. Only text
     * messages whose payload is a notification of the mandatory-verify category lead to any
     * action; every other callback just defers to the base class.
     */
    private val wsSocketListener: WsStatusListener = object : WsStatusListener() {
        override fun onOpen(response: Response) {
            super.onOpen(response)
        }

        // The manager delivers a generic payload, so it is checked by type first; any other
        // message type or category is ignored.
        override fun <T> onMessage(message: String, data: T) {
            if (data is CommonMessageResponseEntity) {
                if (data.type == MessageTypeEnum.NOTIFICATION.value) {
                    AnalysisHelper.logEvent("WS_NOTIFICATION")
                    if (NotificationCategoryEnum.MANDATORY_VERIFY.value == data.category) {
                        showForceVerifyDialog()
                    }
                }
            }
        }

        // Returns early once the fragment is detached, since the dialog needs its activity.
        // Setting mandatoryVerificationFlag on the cached user records the requirement locally
        // before the tip dialog offers verification.
        private fun showForceVerifyDialog() {
            if (!isAdded) {
                return
            }
            UserManager.getInstance().user?.mandatoryVerificationFlag = 1
            activity?.let { activity ->
                ForceVerifyManager.getInstance().showForceVerifyTipDialog(activity) {
                    needVerify(activity) {}
                }
            }
        }

        override fun onMessage(bytes: ByteString) {
            super.onMessage(bytes)
        }

        override fun onClosing(code: Int, reason: String) {
            super.onClosing(code, reason)
        }

        override fun onClosed(code: Int, reason: String) {
            super.onClosed(code, reason)
        }

        override fun onFailure(t: Throwable, response: Response?) {
            super.onFailure(t, response)
        }
    }

    /**
     * Toggles sharing the viewer's private album with this profile; isShared true asks for
     * confirmation before revoking. Gates run in order: a blocked profile goes to unblock; when
     * access is not granted (canAccessMyPrivate 0) and the viewer hides their profile from this
     * user, unHide is offered; then granted access (1) is revoked, and any other value is shared
     * after verification.
     */
    private val shareMyPrivateAlbum: (Boolean) -> Unit = share@{ isShared ->
        fun unShare() {
            // Revokes access on the server; on success jumpToAlbum goes back to -1 so the next
            // layout picks the album automatically.
            ApiService.api.actionPrivateAlbum(userEntity?.userId.toString(), "notshare")
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, { jumpToAlbum = -1 }, {}))
        }

        if (userEntity?.isBlocked == true) {
            unblock()
            return@share
        }
        if (userEntity?.canAccessMyPrivate == 0 && userEntity != null) {
            if (UserManager.getInstance().user?.isHideProfileForUser(userEntity!!) == true) {
                unHide()
                return@share
            }
        }
        if (userEntity?.canAccessMyPrivate == 1) {
            if (isShared) {
                CustomAlertDialog(
                    requireContext(),
                    content = string(com.ralrofen.common.R.string.unshare_private_photo_tips),
                    rightText = string(com.ralrofen.common.R.string.label_YES),
                    leftText = string(com.ralrofen.common.R.string.label_cancel),
                    contentColor = com.ralrofen.common.R.color.color_666666,
                    rightBtnColor = com.ralrofen.common.R.color.text_theme,
                    rightAction = { unShare() }
                ).show()
            } else {
                unShare()
            }
        } else {
            if (userEntity?.isBlocked == true) {
                unblock()
                return@share
            }
            // The jump target is set and the album shared only after verification passes.
            needVerify(context) {
                jumpToAlbum = 2
                doSharePrivatePhoto()
            }
        }
    }

    /**
     * Builds the More sheet afresh on each call, so its items reflect the profile's flags at that
     * moment. The view model's More click reaches here only while userEntity is not null.
     */
    private val blockOrReportUser: () -> Unit = {
        val builder = MoreDialog.Builder(requireContext())
        val isAbnormal = userEntity?.isBlockedMe == true ||
                userEntity?.isBlocked == true ||
                userEntity?.isHideProfile == true
        val isGold = UserManager.getInstance().user?.isGold() ?: false
        val itemHideFromSearch = MoreDialog.Item(
            com.ralrofen.common.R.drawable.icon_hide_from_search,
            if (userEntity?.isHideFromSearch == true) {
                string(com.ralrofen.common.R.string.un_hide_from_search)
            } else {
                string(com.ralrofen.common.R.string.hide_from_search)
            },
            !isGold
        )
        val itemBlock = MoreDialog.Item(
            com.ralrofen.common.R.drawable.ic_block,
            if (userEntity?.isBlocked == true) {
                string(com.ralrofen.common.R.string.label_unblock)
            } else {
                string(com.ralrofen.common.R.string.label_block)
            }
        )
        // Whether the current user has at least one approved private photo
        var hasPrivatePhoto = false
        UserManager.getInstance().user?.privateAlbum?.forEach { photo ->
            if (photo.status == 1) {
                hasPrivatePhoto = true
            }
        }
        val itemSharePrivatePhoto = Pair(
            MoreDialog.Item(
                com.ralrofen.common.R.drawable.ic_share_private_photos,
                string(com.ralrofen.common.R.string.share_my_private_photos)
            ),
            SharePrivatePhotoGate(this)
        )
        if (hasPrivatePhoto &&
            userEntity?.isBlockedMe != true &&
            userEntity?.isHideProfile != true &&
            userEntity?.canAccessMyPrivate == 0
        ) {
            builder.addItem(itemSharePrivatePhoto)
        }
        if (!isAbnormal) {
            builder.addItem(Pair(itemHideFromSearch, { hideFromSearch() }))
        }
        if (userEntity?.isMatch() == true) {
            builder.addItem(MoreDialog.Item(com.ralrofen.common.R.drawable.ic_delete, string(R.string.label_un_match)) to { actionRemove() })
        }
        builder.addReportItem { go("/setting/report_feedback", param = BlockOrReportChatArgs(this)) }
            .addItem(Pair(itemBlock, { actionBlock() }))
            .cancelButton()
            .build()
            .show()
    }

    private val loadingView by bind<DataLoadingView>(com.ralrofen.profile.R.id.loadingView)
    private val infoRecycler by bind<RecyclerView>(com.ralrofen.profile.R.id.infoRecycler)
    private val photoRecycler by bind<RecyclerView>(com.ralrofen.profile.R.id.photoRecycler)
    private val tagOnline by bind<View>(com.ralrofen.profile.R.id.tag_online)
    private val tvOnline by bind<TextView>(com.ralrofen.profile.R.id.tv_online)
    private val photoNum by bind<TextView>(com.ralrofen.profile.R.id.photo_nums)
    private val ivPrivateLock by bind<ImageView>(com.ralrofen.profile.R.id.iv_private_lock)
    private val csMatchedExpired by bind<ConstraintLayout>(com.ralrofen.profile.R.id.cs_matched_expired)
    private val btnRematch by bind<Button>(com.ralrofen.profile.R.id.btn_rematch)
    internal val ivWink by bind<LottieAnimationView>(com.ralrofen.profile.R.id.iv_wink)
    internal val imgMsg by bind<ImageView>(com.ralrofen.profile.R.id.img_msg)
    internal val ivLike by bind<ImageView>(com.ralrofen.profile.R.id.iv_like)
    private val tvIceBreakMsg by bind<TextView>(com.ralrofen.profile.R.id.tv_icebreak_msg)
    private val tvSendMsg by bind<TextView>(com.ralrofen.profile.R.id.tv_send_msg)
    private val llIceBreak by bind<LinearLayout>(com.ralrofen.profile.R.id.ll_icebreak)
    private val unlockLyt by bind<View>(com.ralrofen.profile.R.id.unlock_lyt)
    private val bottomUnblock by bind<Button>(com.ralrofen.profile.R.id.bottom_unblock)
    /**
     * These two views form the badge that bindLikeView fills (iv_Like, tv_Like); they are separate
     * from ivLike above (iv_like), the like action button.
     */
    private val profileIvLike by bind<ImageView>(com.ralrofen.profile.R.id.iv_Like)
    private val profileTvLike by bind<TextView>(com.ralrofen.profile.R.id.tv_Like)
    private val likeView by bind<LinearLayout>(com.ralrofen.profile.R.id.Like_view)
    private val llPhotoMum by bind<LinearLayout>(com.ralrofen.profile.R.id.ll_PhotoNum)
    private val ivBottomBg by bind<ImageView>(com.ralrofen.profile.R.id.iv_bottom_bg)

    /**
     * Placeholder shown by setData while no real photo is loaded and the fetch has not succeeded;
     * photoLoadError replaces it with a retry when the fetch fails.
     */
    private val photoLoading by bind<View>(com.ralrofen.profile.R.id.photo_loading)
    internal val photoLoadError by bind<View>(com.ralrofen.profile.R.id.load_error_tips)

    /**
     * Panel for the hidden and blocked states; showHidden shows it, and showNormal and
     * showBlockView hide it.
     */
    private val hideView by bind<View>(com.ralrofen.profile.R.id.hide_view)

    /**
     * showHidden sets the description per HIDE_* code; the three controls below it lead to search,
     * block and report.
     */
    private val tvAbnormalStateDescribe by bind<TextView>(com.ralrofen.profile.R.id.tv_abnormal_state_describe)
    private val btnAbnormalStateGoSearch by bind<Button>(com.ralrofen.profile.R.id.btn_abnormal_state_go_search)
    private val tvAbnormalStateBlock by bind<TextView>(com.ralrofen.profile.R.id.tv_abnormal_state_block)
    private val tvAbnormalStateReport by bind<TextView>(com.ralrofen.profile.R.id.tv_abnormal_state_report)

    override fun getLayoutResId(): Int {
        return com.ralrofen.profile.R.layout.fragment_user_profile
    }

    /**
     * Registers with EventBus before the view is built; onDestroyView unregisters, so the
     * subscribers only run while a view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        EventBusHelper.register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * In preview the own user may have been edited on another screen, so every resume reloads it
     * from UserManager and redraws without a network call.
     */
    override fun onResume() {
        super.onResume()
        if (this.isPreview) {
            userEntity = UserManager.getInstance().getUser()
            setData()
        }
    }

    /**
     * Stops both the profile audio and the Spotify player so nothing keeps playing after the page
     * leaves the screen.
     */
    override fun onPause() {
        MusicPlayerHelper.getInstance().stopAudio()
        userAdapter.stopSpotifyMusic()
        super.onPause()
    }

    /**
     * Undoes what initView set up: EventBus, the WebSocket listener, the audio player, the Lottie
     * listeners and the restore timer, each of which could otherwise reach views that no longer
     * exist.
     */
    override fun onDestroyView() {
        EventBusHelper.unregister(this)
        if(null != WsManager.getDefault()){
            WsManager.getDefault().removeListener(wsSocketListener);
        }
        MusicPlayerHelper.getInstance().release()
        ivWink.removeAllAnimatorListeners()
        timeCountDownTimer.cancel()
        super.onDestroyView()
    }

    /**
     * Asks for the type config only while premiumWink is still empty; once it has content, later
     * profiles skip the call.
     */
    private fun updateTypeConfig() {
        val typeConfig = TypeConfig.getInstance()
        if (typeConfig.premiumWink.isEmpty()) {
            typeConfig.updateTypeConfig()
        }
    }

    /**
     * Order matters: isPreview and the argument flags are set before bindActionClick and
     * initRecycler read them, and the observers are added last so their callbacks find both
     * adapters attached.
     */
    override fun initView(root: View) {
        updateTypeConfig()
        val data = userModel.getUserInfo().value
        // No posted user counts as preview, that is, the own profile.
        isPreview = data == null || data.first == UserManager.getInstance().getUser()?.userId
        showGoSearch = arguments?.getBoolean("showGoSearch") ?: true
        // getInt gives 0 when the key is absent; the -1 default applies only when there are no
        // arguments at all.
        jumpToAlbum = arguments?.getInt("jumpToAlbum") ?: -1
        bindActionClick()
        initRecycler()
        initCheckWebSocketConnect()
        jumpToPhotoAlbum()
        // A new id clears userEntity and the success flag so data from the previous user is never
        // drawn for the new one; the same id just reloads through setUserInfo.
        userModel.getUserInfo().observe(this, {
            if (userId != it.first) {
                userEntity = null
                requestProfileSuccess = false
                userId = it.first
                listUserEntity = it.second
            }
            setUserInfo()
        })
        // pageFrom steers analytics and the list-refresh events posted after requestProfile.
        userModel.getOpenFrom().observe(this, {
            pageFrom = it
            userAdapter.setPageFrom(pageFrom.toString())
        })
        userModel.getMoreClick().observe(this, {
            if (userEntity == null) return@observe
            blockOrReportUser()
        })
        // A later request from the activity only stores the target; the next jumpToPhotoAlbum call
        // applies it.
        userModel.getJumpToAlbum().observe(this, {
            jumpToAlbum = it
        })
        // showRateUsDialog shows at most once per preference key, so this opens only the first
        // time.
        if (arguments?.getBoolean("showRateUs") == true) {
            showRateUsDialog("key_is_show_rate_in_like_me")
        }
    }

    /**
     * Picks the album to open: main photos if there are any (or no profile yet), else private,
     * then luxury, then pet when the resource flags show them. An explicit jumpToAlbum overrides
     * that, except 2 only counts while privateAlbumStatus is 1. Example: no main photos, one
     * private photo and jumpToAlbum 2 with status 0 still gives 2 from the private step;
     * jumpToAlbum 12 gives 12.
     */
    private fun jumpToPhotoAlbum() {
        val peekUser = userEntity
        // 默认进入主相册
        var finalType = 1
        if (peekUser == null || peekUser.photos.isNotEmpty()) {
            // 主相册只要有数据总是进入主相册
        } else if (peekUser.hasPrivatePhoto()) {
            finalType = 2
        } else if (peekUser.luxuryAlbum.isNotEmpty() && requireContext().resources.getBoolean(com.ralrofen.common.R.bool.is_show_luxury_photo)) {
            finalType = 9
        } else if (peekUser.petAlbum.isNotEmpty() && requireContext().resources.getBoolean(com.ralrofen.common.R.bool.is_show_pet_photo)) {
            finalType = 12
        }
        if (jumpToAlbum != -1) {
            finalType = if (jumpToAlbum == 2) {
                if (userEntity?.privateAlbumStatus == 1) {
                    jumpToAlbum
                } else {
                    finalType
                }
            } else {
                jumpToAlbum
            }
        }
        val position = showPhotoAlbum(finalType, -1)
        setPositionText(position)
        // Runs on infoRecycler's next frame so the adapter has laid out the section it is asked to
        // highlight.
        infoRecycler.post {
            showPhotoSection(finalType)
        }
    }

    @Suppress("SameParameterValue")
    private fun showPhotoSection(type: Int) {
        when (type) {
            1 -> {
                val peekUser = userEntity
                val photoAlbum = peekUser?.photos
                val hasPhotoAlbum = peekUser != null && photoAlbum != null && photoAlbum.isNotEmpty()
                if (hasPhotoAlbum) {
                    userAdapter.updateProfilePhotoSection(1)
                }
            }
            2 -> {
                val peekUser = userEntity
                val hasPrivateAlbum = peekUser != null && peekUser.hasPrivatePhoto()
                if (hasPrivateAlbum) {
                    userAdapter.updateProfilePhotoSection(2)
                }
            }
            9 -> {
                val peekUser = userEntity
                val luxuryAlbum = peekUser?.luxuryAlbum
                val hasLuxuryAlbum = peekUser != null && luxuryAlbum != null && luxuryAlbum.isNotEmpty()
                if (hasLuxuryAlbum && requireContext().resources.getBoolean(com.ralrofen.common.R.bool.is_show_luxury_photo)) {
                    userAdapter.updateProfilePhotoSection(9)
                }
            }
            12 -> {
                val peekUser = userEntity
                val albums = peekUser?.petAlbum
                val hasPetAlbum = peekUser != null && albums != null && albums.isNotEmpty()
                if (hasPetAlbum && requireContext().resources.getBoolean(com.ralrofen.common.R.bool.is_show_pet_photo)) {
                    userAdapter.updateProfilePhotoSection(12)
                }
            }
        }
    }

    /**
     * perfectStatus true sends status 0 and false sends 1; the adapter and a
     * FirstIdeaLikeChangeEvent get the change only on a true result. A blocked profile is sent to
     * unblock before any request is made.
     */
    internal fun likePerfectRequest(id: String?, perfectStatus: Boolean) {
        val status = if (perfectStatus) {
            0
        } else {
            1
        }
        val param = mapOf(
                "firstDate[id]" to id,
                "firstDate[status]" to status.toString()
        )
        if (userEntity?.isBlocked == true) {
            unblock()
            return
        }
        ApiService.getApi().perfectDateLike(param).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(this, {
            if (it.result) {
                userAdapter.updateFirstIdea(perfectStatus)
                userId?.also {
                    EventBusHelper.post(FirstIdeaLikeChangeEvent(it, status))
                }
            }
        }, { }, { }))
    }

    /**
     * Resets the page for the current userId: scrolls to the top, empties the photo strip, reseeds
     * userEntity and fetches. In preview the own user is used; otherwise listUserEntity is copied
     * through JSON into a new UserEntity, and null when there is no entry. cacheEntity is an
     * edited photo whose cached image must be refreshed.
     */
    private fun setUserInfo(cacheEntity: PhotoEntity? = null) {
        infoRecycler.scrollToPosition(0)
        userPhotoAdapter.setList(null)
        isPreview = userId == UserManager.getInstance().getUser()?.userId
        userEntity = if (isPreview) {
            UserManager.getInstance().getUser()
        } else {
            if (listUserEntity != null) {
                JsonUtil.fromJson(JsonUtil.toJson(listUserEntity), UserEntity::class.java)
            } else {
                null
            }
        }
        requestProfile(photoEntity = cacheEntity)
        // Each new user starts with an empty ice-break suggestion, which also hides and disables
        // the send control.
        setIceBreakText("")
    }

    // Brings the action buttons back once scrolling has stopped
    private val timeCountDownTimer by lazy {
        // One-second countdown with an empty onTick; only onFinish matters, restoring the buttons
        // one second after start().
        object : CountDownTimer(1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // Clearing the flag first lets the next drag slide the buttons down again.
                scrollHideActionBtn = false
                ivWink.animate().translationY(0F)
                ivLike.animate().translationY(0F)
                imgMsg.animate().translationY(0F)
            }
        }
    }

    /**
     * Sets up the horizontal photo strip with snapping, a prefetch of 4 and a view cache of 4, and
     * the vertical info list with a fast smooth scroller. Three scroll listeners tie them to the
     * top view, the album tabs and the action buttons.
     */
    private fun initRecycler() {
        photoLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false).apply {
            initialPrefetchItemCount = 4
        }
        this.photoRecycler.apply {
            adapter = userPhotoAdapter
            layoutManager = photoLayoutManager
            pagerSnapHelper.attachToRecyclerView(this)
            setHasFixedSize(true)
            setItemViewCacheSize(4)
        }

        // Item animations are off on the strip, so replacing the photo list swaps it without
        // animating between albums.
        userPhotoAdapter.animationEnable = false
        this.photoRecycler.itemAnimator = null
        val smoothScroller = object : LinearSmoothScroller(this.photoRecycler.context) {
            // Returns the info list manager's vector, so this scroller only works for
            // smoothScrollToPosition on infoRecycler.
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                return userInfoLayoutManager?.computeScrollVectorForPosition(targetPosition)
            }

            // The result is milliseconds per pixel; at density 3 it is about 0.0033 ms, so a 1,000
            // px jump takes about 3.3 ms.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                //该值越小，滑动的越快
                return 0.01f / displayMetrics.density
            }
        }

        // Overrides smoothScrollToPosition so scrollToTop uses the fast scroller above instead of
        // the default speed.
        userInfoLayoutManager = object : LinearLayoutManager(requireContext()) {
            override fun smoothScrollToPosition(
                recyclerView: RecyclerView,
                state: RecyclerView.State?,
                position: Int
            ) {
                smoothScroller.targetPosition = position
                startSmoothScroll(smoothScroller)
            }
        }
        this.infoRecycler.apply {
            adapter = userAdapter
            layoutManager = userInfoLayoutManager
        }
        // Only other people's profiles report content scroll to the top view; in preview no
        // listener is added.
        if (!isPreview) {
            this.infoRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    profileTopViewCallback?.onProfileContentScroll(dx, dy)
                }
            })
        }

        // On every state change, including idle after a fling, the snapped view is read and the
        // counter, lock icon and album tab are synced for its position.
        this.photoRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val snapView: View? = pagerSnapHelper.findSnapView(photoLayoutManager)
                if (snapView != null) {
                    val position: Int = photoLayoutManager?.getPosition(snapView) ?: 0
                    Flog.e("=photoScrollIndex===photoRecycler=${position}")
                    photoScrollIndex(position)
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
        // Passes each state change of the info list to actionBtnScrollAnim so the action buttons
        // get out of the way while it moves.
        this.infoRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                actionBtnScrollAnim(newState)
            }
        })
    }

    /**
     * Dragging or settling slides the three buttons down 100 px once; idle starts the restore
     * timer only if they were slid. translationY is an absolute target, so repeated calls do not
     * add up.
     */
    private fun actionBtnScrollAnim(newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                //滑动完成
                if (!scrollHideActionBtn) return
                timeCountDownTimer.start()
            }
            RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                if (scrollHideActionBtn) return
                scrollHideActionBtn = true
                ivWink.animate().translationY(100F)
                ivLike.animate().translationY(100F)
                imgMsg.animate().translationY(100F)
            }
        }
    }

    /**
     * Goes through userInfoLayoutManager and thus the fast smooth scroller.
     */
    fun scrollToTop() {
        infoRecycler.smoothScrollToPosition(0)
    }

    /**
     * Syncs the page with the photo at position: the top-menu callback, the "n / total" counter
     * and the album tab. A position past the end steps back one, so after a removal position equal
     * to size maps to the last item; for example size 5 and position 5 give index 4.
     */
    private fun photoScrollIndex(position: Int) {
        if (photoLayoutManager == null) return
        val index =
            if (userPhotoAdapter.data.size > position) position else position - 1
        if (index in 0 until userPhotoAdapter.data.size) {
            initTopPhotoMenu(index, userPhotoAdapter.data)
        }
        // With no real photos, setPositionText hides the counter, since it needs at least two.
        if (userPhotoAdapter.truePhotosCount == 0) {
            setPositionText(0)
        } else {
            setPositionText(index)
            // With custom albums the item's own type decides the tab, and 1008 items carry the
            // albumId the tab needs.
            if (boolean__2(R.bool.has_custom_album)) {
                when (userPhotoAdapter.data[index].type) {
                    1001 -> {
                        userAdapter.updateProfilePhotoSection(1)
                    }
                    1002 -> {
                        userAdapter.updateProfilePhotoSection(2)
                    }
                    1003 -> {
                        userAdapter.updateProfilePhotoSection(5)
                    }
                    1008 -> {
                        val albumId = userPhotoAdapter.data[index].albumId
                        userAdapter.updateProfilePhotoSection(15, albumId)
                    }
                    1007 -> {
                        userAdapter.updateProfilePhotoSection(12)
                    }
                }
            } else {
                // Otherwise the tab comes from where index falls against the first private, pet
                // and luxury positions. Without private access on someone else's profile, private
                // is checked first; otherwise pet and luxury are checked before private. Example:
                // firstIndexOfPrivate 4, firstIndexOfPet 6 and index 7 give tab 2 without access
                // and tab 12 with it.
                when {
                    userEntity?.privateAlbumStatus != 1 && !isPreview -> {
                        when {
                            firstIndexOfPrivate != -1 && index >= firstIndexOfPrivate -> {
                                userAdapter.updateProfilePhotoSection(2)
                            }
                            firstIndexOfPet != -1 && index >= firstIndexOfPet -> {
                                userAdapter.updateProfilePhotoSection(12)
                            }
                            firstIndexOfLuxury != -1 && index >= firstIndexOfLuxury -> {
                                userAdapter.updateProfilePhotoSection(5)
                            }
                            else -> {
                                userAdapter.updateProfilePhotoSection(1)
                            }
                        }
                    }
                    firstIndexOfPet != -1 && index >= firstIndexOfPet -> {
                        userAdapter.updateProfilePhotoSection(12)
                    }
                    firstIndexOfLuxury != -1 && index >= firstIndexOfLuxury -> {
                        userAdapter.updateProfilePhotoSection(5)
                    }
                    firstIndexOfPrivate != -1 && index >= firstIndexOfPrivate -> {
                        userAdapter.updateProfilePhotoSection(2)
                    }
                    else -> {
                        userAdapter.updateProfilePhotoSection(1)
                    }
                }
            }

            // Uses the raw position, not the stepped-back index, so a 1004 or 1005 item there
            // switches the tab to 1000; positions past the end skip this step.
            if (position >= userPhotoAdapter.data.size) return
            when (userPhotoAdapter.data[position].type) {
                1004, 1005 -> {
                    userAdapter.updateProfilePhotoSection(1000)
                }
            }
        }
    }

    /**
     * Only type 1005 sets isPet; 1002, 1004, every other type and an out-of-range position all
     * report false.
     */
    private fun initTopPhotoMenu(position: Int, list: List<PhotoEntity>) {
        var isPet = false
        if (list.isNotEmpty() && position < list.size) {
            val photo = list[position]
            when (photo.type) {
                1002 -> {

                }
                1004 -> {
                }
                1005 -> {
                    isPet = true
                }
            }
        }
        profileTopViewCallback?.onTopPhotoScroll(position, isPet)
    }

    /**
     * Decides which bottom buttons show. The own profile, a blocked profile or hideAll hide every
     * button; otherwise rematch and the expired banner show for an expired match unless hidden,
     * like only while not yet liked, and wink and message whenever the match has not expired. The
     * ice-break row is always hidden here.
     */
    private fun loadActionButton(hideAll: Boolean = false) {
        val userId = UserManager.getInstance().user?.userId
        // Checks both the entity and the requested id because userEntity can still be null or a
        // placeholder while loading.
        val sameId = userEntity?.userId == userId || this.userId == userId
        if (sameId || userEntity?.isBlocked == true) {
            visibleViews(
                false,
                imgMsg,
                ivWink,
                ivLike,
                btnRematch,
                csMatchedExpired
            )
            return
        }

        if (hideAll) {
            visibleViews(
                false,
                imgMsg,
                ivWink,
                ivLike,
                btnRematch,
                csMatchedExpired
            )
            return
        }
        // listUserEntity is checked too, since it can know the hidden or blocked-me state before
        // the profile request answers.
        val hidden =
            listUserEntity?.isHideProfile == true || userEntity?.isHideProfile == true || listUserEntity?.isBlockedMe == true
        btnRematch.visible(matchedExpired && !hidden)
        csMatchedExpired.visible(matchedExpired && !hidden)

        llIceBreak.gone()
        ivLike.visible(userEntity?.liked == 0 && !isPreview && !matchedExpired)
        ivWink.visible(!isPreview && !matchedExpired)
        imgMsg.visible(!isPreview && !matchedExpired)
        setMessageSize()
        // setActionBtnAnim skips views that are not visible, so only the buttons just shown rise.
        setActionBtnAnim(ivLike)
        setActionBtnAnim(ivWink)
        lifecycleHandler.postDelayed({
            setActionBtnAnim(imgMsg)
        }, 100)
    }

    /**
     * Waits for layout so imgMsg has a height, then pads like by 27% and wink by 17% of it.
     * Example: an imgMsg height of 100 px gives 27 px of padding on like and 17 px on wink.
     */
    private fun setMessageSize() {
        ivLike.post {
            ivLike.setPadding(
                (0.27 * imgMsg.height).toInt(),
                (0.27 * imgMsg.height).toInt(),
                (0.27 * imgMsg.height).toInt(),
                (0.27 * imgMsg.height).toInt()
            )
            ivWink.setPadding(
                (0.17 * imgMsg.height).toInt(),
                (0.17 * imgMsg.height).toInt(),
                (0.17 * imgMsg.height).toInt(),
                (0.17 * imgMsg.height).toInt()
            )
            ivLike.setImageResource(R.drawable.icon_profile_like)
            ivWink.setImageResource(R.drawable.icon_profile_wink)
        }
    }

    /**
     * More actions are enabled unless nobody is logged in or this is the own profile.
     */
    private fun showNormal() {
        photoRecycler.visibility = View.VISIBLE
        infoRecycler.visibility = View.VISIBLE
        tvOnline.visibility = View.VISIBLE

        hideView.visibility = View.GONE
        unlockLyt.visibility = View.GONE
        val user = UserManager.getInstance().user
        userModel.canMoreAction.value = user != null && this.userId != user.userId
    }

    /**
     * Keeps the content visible but shows the unlock bar; tvOnline keeps whatever visibility it
     * had.
     */
    private fun showBlockView() {
        photoRecycler.visibility = View.VISIBLE
        infoRecycler.visibility = View.VISIBLE

        hideView.visibility = View.GONE
        unlockLyt.visibility = View.VISIBLE
        val user = UserManager.getInstance().user
        userModel.canMoreAction.value = user != null && this.userId != user.userId
    }

    /**
     * Replaces the content with the hidden or blocked panel and hides every action button through
     * loadActionButton(true). The text follows type, and any value other than HIDE_BLOCKED_ME or
     * HIDE_BLOCKED shows the hidden-profile text.
     */
    private fun showHidden(type: Int) {
        loadActionButton(true)
        photoRecycler.visibility = View.GONE
        infoRecycler.visibility = View.GONE
        photoNum.visibility = View.GONE

        llPhotoMum.visibility = View.GONE
        hideView.visibility = View.VISIBLE
        unlockLyt.visibility = View.GONE

        tvAbnormalStateDescribe.setText(
            when (type) {
                HIDE_BLOCKED_ME -> R.string.the_user_has_blocked_you
                HIDE_BLOCKED -> R.string.you_blocked_this_user
                else -> R.string.profile_hidden_tips_send_message
            }
        )
        val user = UserManager.getInstance().user
        // More actions stay available only when the viewer blocked this user (HIDE_BLOCKED).
        userModel.canMoreAction.value = type == HIDE_BLOCKED && user != null && this.userId != user.userId
    }

    /**
     * True for a null entity, an empty id or the id "-1"; setData uses it to send a blocked
     * profile with no usable data to the panel.
     */
    private fun userInfoIsEmpty(): Boolean {
        return userEntity?.userId.isNullOrEmpty() || userEntity?.userId == "-1"
    }
    /**
     * Wires each button once from initView; every handler reads userEntity when tapped, so it acts
     * on whichever profile is current.
     */
    private fun bindActionClick() {
        showNavButton()

        ivWink.click {
            needVerify(requireContext()) {
                //verify 成功 后调用
                WinkCheck(this@ProfileFragment).invoke()
            }
        }

        // Verification runs here, and actionLike asks for it again before the request itself.
        ivLike.click {
            needVerify(context) {
                actionLike()
            }

        }

        imgMsg.click {
            actionMessage()
        }

        btnRematch.click {
            needVerify(context, RematchAction(this@ProfileFragment))
        }

        // Tapping the suggestion opens the editor with its text, while tvSendMsg sends the text as
        // it stands.
        tvIceBreakMsg.click {
            showIceBreakDialog(tvIceBreakMsg.text.toString())
        }

        tvSendMsg.click {
            sendIceBreakMsg(tvIceBreakMsg.text.toString())
        }

        // Read once here; showGoSearch is not checked again later.
        if (!showGoSearch){
            btnAbnormalStateGoSearch.gone()
        }
        // Closes this profile, opens the main tab and points the page manager at the discover
        // browse page.
        btnAbnormalStateGoSearch.click {
            activity?.finish()
            go("/main/mainTab")
            PageManger.getInstance().mainPage.value = "/discover/tabDiscover"
            PageManger.getInstance().subPage.value = "/discover/browse"

        }

        tvAbnormalStateBlock.click {
            actionBlock()
        }

        // Reporting from the hidden panel passes the preview flag, id, name, entity and page type
        // along to the report page.
        tvAbnormalStateReport.click {
            go("/setting/report_feedback") {
                withBoolean(BundleContent.IS_FROM_PROFILE_FRAGMENT, true)
                withBoolean(BundleContent.IS_PREVIEW, isPreview)
                withString(BundleContent.USER_ID, userEntity?.userId ?: "")
                withString(BundleContent.USERNAME, userEntity?.userName ?: "")
                withSerializable(BundleContent.USER_DATA, userEntity)
                withString(BundleContent.PAGE_TYPE, pageType ?: "")
                withInt(BundleContent.PROFILE_FLAG_TYPE, 2)
            }
        }

        // Retrying after a failed first load repeats the whole request, side requests included.
        loadingView.setErrorClickListener {
            requestProfile()
        }

        bottomUnblock.click {
            actionBlock()
        }

    }

    /**
     * Makes the upgrade phrase inside the tip bold, underlined and clickable; tapping it opens the
     * upgrade page and dismisses the dialog through the stored reference.
     */
    internal fun showWinkUpgradeDialog() {
        val message = string(R.string.label_wink_upgrade_tip)
        val messageSpan = string(R.string.label_wink_upgrade_now)

        val upgradeString = SpannableString(message)
        val index = message.indexOf(messageSpan)
        upgradeString.setSpan(StyleSpan(Typeface.BOLD), index, index + messageSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val clickableSpan = object : ClickableSpan() {

            override fun onClick(widget: View) {
                goUpgrade(onArrival = {
                })
                winkUpgradeDialog?.dismiss()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = true
            }
        }
        upgradeString.setSpan(
                clickableSpan,
                index, index + messageSpan.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        winkUpgradeDialog = CustomAlertDialog(
                requireContext(),
                pan = upgradeString,
                contentNeedPan = true,
                rightText = string(R.string.label_upgrade),
                rightAction = {
                },
        )
        winkUpgradeDialog?.show()
    }

    /**
     * In preview, unless isFromSearch is set, every action button starts hidden before any data
     * arrives.
     */
    private fun showNavButton() {
        if (!isFromSearch) {
            if (isPreview) {
                visibleViews(
                        visible = false,
                        ivLike,
                        imgMsg,
                        ivWink,
                        btnRematch,
                        csMatchedExpired
                )
            }
        }

    }

    /**
     * Non-empty text shows, enables and themes the send control; empty text hides, disables and
     * greys it.
     */
    private fun setIceBreakText(iceBreakText: String) {
        tvIceBreakMsg.text = iceBreakText
        if (iceBreakText.isNotEmpty()) {
            tvSendMsg.visible()
            tvSendMsg.setTextColor(color(R.color.text_theme))
            tvSendMsg.isEnabled = true
        } else {
            tvSendMsg.gone()
            tvSendMsg.setTextColor(color(R.color.text_sub_theme))
            tvSendMsg.isEnabled = false
        }

    }

    /**
     * Redraws everything from userEntity. Null hides the list; a hidden or blocked-me profile of
     * someone else, or a blocked one with no usable data, switches to the panel and stops.
     * Otherwise it fills flags, picks the block or normal layout, pushes state into both adapters,
     * rebuilds the strip, recomputes album positions and animates the buttons. isFromRequest is
     * true only for data straight from the server.
     */
    private fun setData(isFromRequest: Boolean = false) {
        // The top view hears about every redraw, including a null profile, before any early
        // return.
        profileTopViewCallback?.onNewRequestUser(userEntity)
        if (userEntity == null) {
            infoRecycler.invisible()
            return
        }

        // In preview the custom hobbies come from the view model's list, empty when it has none.
        if (isPreview) {
            userEntity?.let {
                it.customizedHobbyList = userModel.customizedHobbyList.value?.toMutableList()
                        ?: mutableListOf()
            }

        }

        if (userEntity != null && userEntity!!.isHideProfile && !isPreview) {
            showHidden(HIDE_HIDDEN)
            pageType = "Hidden"
            return
        }

        if (userEntity != null && userEntity!!.isBlockedMe && !isPreview) {
            showHidden(HIDE_BLOCKED_ME)
            pageType = "Blocked_me"
            return
        }

        if (userEntity != null && userEntity!!.isBlocked && userInfoIsEmpty()) {
            showHidden(HIDE_BLOCKED)
            pageType = "Blocked"
            return
        }

        // helpString and wishEntity come from separate requests; copying them here keeps them on
        // each new entity, wishGoal only for server data.
        matchedExpired = userEntity?.matchedExpired() ?: false
        userEntity?.help = helpString.orEmpty()
        if (isFromRequest) {
            userEntity?.wishGoal = wishEntity
        }

        // A blocked profile still shows its content, but with the unblock bar and no action
        // buttons.
        if (userEntity != null && userEntity!!.isBlocked) {
            loadActionButton(true)
            showBlockView()
        } else {
            showNormal()
            loadActionButton()
        }

        // The placeholder shows only for someone else's profile with no real photo before the
        // fetch succeeds; setPhotos below gets the same flag.
        val isNormalEmpty = userPhotoAdapter.truePhotosCount < 1
        photoLoading.visible(isNormalEmpty && !isPreview && !requestProfileSuccess)
        infoRecycler.visible()

        userAdapter.setPageFrom(pageFrom.toString())
        userAdapter.isPreview = isPreview
        userAdapter.requestProfileSuccess = requestProfileSuccess
        userAdapter.isFromRequest = isFromRequest
        userAdapter.userEntity = userEntity

        userPhotoAdapter.setPreview(isPreview)
        // In preview the main, pet and luxury URLs pass through appendUrlSuffix before display;
        // private photos do not.
        userEntity?.let { entity ->
            if (isPreview) {
                entity.photos.forEach {
                    it.url = it.url.appendUrlSuffix()
                }
                entity.petAlbum.forEach {
                    it.url = it.url.appendUrlSuffix()
                }
                entity.luxuryAlbum.forEach {
                    it.url = it.url.appendUrlSuffix()
                }
            }
            userPhotoAdapter.setPhotos(entity, photoLoading.visibility == View.VISIBLE)
            initTopPhotoMenu(0, userPhotoAdapter.data)

        }

        // Must follow setPhotos, because the positions read the adapter's new data, and precede
        // jumpToPhotoAlbum, which uses them.
        calculatePhotoPosition()

        // In preview the strip stays where it is instead of jumping to an album.
        if (!isPreview) {
            jumpToPhotoAlbum()
        }

        bindLikeView()

        userAdapter.notifyPhotoSection()

        setActionBtnAnim(ivLike)
        setActionBtnAnim(ivWink)
        lifecycleHandler.postDelayed({
            setActionBtnAnim(imgMsg)
        }, 100L)

    }

    /**
     * Springs a visible button up to -96 dp, or -120 dp while the ice-break row shows, with medium
     * bounce and low stiffness; buttons that are not visible are left alone.
     */
    internal fun setActionBtnAnim(targetView: View) {
        if (targetView.visibility == View.VISIBLE) {
            val bottomMargin = if (llIceBreak.visibility == View.VISIBLE) (-120).dp else (-96).dp
            SpringAnimation(targetView, DynamicAnimation.TRANSLATION_Y, bottomMargin)
                    .apply {
                        spring.dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY
                        spring.stiffness = SpringForce.STIFFNESS_LOW
                    }.start()
        }
    }

    /**
     * Fills the badge: a match or an expired match shows its own icon and text; otherwise only a
     * gold viewer seeing someone who liked them gets "Likes You", and every other case, preview
     * included, hides it. && binds before ||, so the first branch means not matched and not
     * expired, or preview.
     */
    private fun bindLikeView() {
        if (userEntity == null) {
            return
        }
        var isShow = true
        if (!userEntity!!.isMatch() && !matchedExpired || isPreview) {
            if (userEntity!!.likedMe == 1 && !isPreview) {
                if (UserManager.getInstance().user?.isGold() == true) {
                    profileIvLike.setImageResource(R.drawable.icon_liked_profile_white)
                    profileTvLike.text = "Likes You"
                } else {
                    isShow = false
                }
            } else {
                isShow = false
            }
        } else if (matchedExpired) {
            profileIvLike.setImageResource(R.drawable.icon_match_expired_whie)
            profileTvLike.text = string(R.string._match_you_expired)
        } else {
            profileIvLike.setImageResource(R.drawable.icon_match_profile_whie)
            profileTvLike.text = string(R.string._match_you)
        }
        likeView.visible(isShow)
    }

    /**
     * Shows a 1-based counter over truePhotosCount, only for album photo types; a negative
     * position counts as 0 and fewer than two real photos hide it. Example: position 2 with 5 real
     * photos shows "3 / 5". Type 1002 also shows the lock, drawn open only when private access is
     * granted on someone else's profile.
     */
    private fun setPositionText(position: Int) {
        if (userPhotoAdapter.truePhotosCount < 2) {
            photoNum.gone()
            llPhotoMum.gone()
            return
        }
        var pos = position
        if (pos < 0) {
            pos = 0
        }

        if (userPhotoAdapter.data.size > pos) {
            val entity = userPhotoAdapter.data[pos]
            if (entity.type == 1002 || entity.type == 1001 || entity.type == 1003 || entity.type == 1007|| entity.type == 1008) {
                llPhotoMum.visible()
                photoNum.visible()
                photoNum.text = (pos + 1).toString() + " / " + userPhotoAdapter.truePhotosCount
            } else {
                photoNum.gone()
                llPhotoMum.gone()
            }

            if (entity.type == 1002) {
                ivPrivateLock.visible()
                if (ivPrivateLock.visibility == View.VISIBLE) {
                    if (userEntity?.privateAlbumStatus == 1 && userEntity?.userId != UserManager.getInstance().user?.userId) {
                        ivPrivateLock.setImageResource(R.drawable.icon_profile_private_small_lock_open)
                    } else {
                        ivPrivateLock.setImageResource(R.drawable.icon_profile_private_small_lock)
                    }
                }

            } else {
                ivPrivateLock.gone()
            }

        }
    }

    /**
     * Loads the profile for userId. Cached info from UserManager is drawn at once, otherwise the
     * loading view shows; requestNew forces the loader even when data exists. Side requests then
     * run, and getProfileInfo refreshes everything. Without a logged-in user nothing happens.
     */
    private fun requestProfile(requestNew: Boolean = false, photoEntity: PhotoEntity? = null) {

        // Id for this round of requests; the success handler compares the response against the
        // current userId, so an answer for an earlier user is ignored.
        val existRequestId = userId.toString()

        if (UserManager.getInstance().user == null) {
            return
        }

        val userInfo = UserManager.getInstance().getUserInfo(existRequestId)
        if (userInfo != null) {
            userEntity = userInfo
        }

        val localJumpToAlbum = jumpToAlbum
        if (userEntity == null || requestNew) {
            loadingView.showLoading()
        } else {
            // In preview the edited photo is refreshed in the cached entity before it is drawn.
            if (isPreview && photoEntity != null) {
                updatePhotoData(photoEntity)
            }
            setData()
            //数据重载jumpToAlbum会重置
            jumpToAlbum = localJumpToAlbum
        }

        getHelpCenter()

        getVitaeInfo()

        getFunQuestion()

        // The own tags are not fetched; in preview setData reads them from the view model instead.
        if (!isPreview) {
            requestCustomizedTags()
        }

        //标识是否需要展示我的生活目标
        if (boolean(CommonR.bool.need_my_life_goal)) {
            this.getLifeWish()
        }

        // Success is applied only when the response matches the current userId. It restores values
        // from side requests, caches the profile (and makes it the own user when the id is the
        // viewer's), logs the view, notifies the opening list by pageFrom and picks the album
        // again. Errors map codes to hidden, blocked-me, blocked-by-me or a retryable failure.
        ApiService.api.getProfileInfo(existRequestId)
                .compose(RxUtil.ioMain())
                .subscribe(
                        HttpResultSubscriber(
                                this,
                                success = {
                                    loadingView.showContentView()
                                    if (it.userId == userId) {
                                        requestProfileSuccess = true
                                        userEntity = it
                                        // A fresh entity lacks these; the count and tags from the
                                        // side requests are copied in, or empty values if those
                                        // have not returned yet.
                                        userEntity?.sameQuestionCount = tempSameQuestionCount
                                        userEntity?.customizedHobbyList = mCustomizedTags.orEmpty().toMutableList()
                                        if (isPreview && photoEntity != null) {
                                            updatePhotoData(photoEntity)
                                        }
                                        setData(true)
                                        // Cached so the next visit to this id draws at once
                                        // through the cache branch above.
                                        UserManager.getInstance().putUserInfo(it)
                                        analysisLog()
                                        if (existRequestId == UserManager.getInstance().user?.userId) {
                                            UserManager.getInstance().user = it
                                        }

                                        //从Browse进入
                                        if (pageFrom == "Browse") {
                                            EventBusHelper.post(UpdateHideFromSearchEvent(userEntity?.userId.toString(), false))
                                        }
                                        //从匹配和喜欢我进入
                                        if (pageFrom == "Likes_Me" || pageFrom == "Matches") {
                                            EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), isMatched = 1))
                                        }
                                        // Runs again now that the full albums are known, since the
                                        // first pick may have used the summary entry.
                                        jumpToPhotoAlbum()
                                        if (pageFrom == "Message_Album" && it.privateAlbumStatus != 1) {
                                            ToastUtils.textToast(
                                                    R.string.not_access_album,
                                                    level = ToastUtils.TOAST_LEVEL_FAIL,
                                                    textSize = 15f,
                                                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                            )
                                        }

                                    }
                                },
                                mApiErrorAction = {
                                    loadingView.showContentView()
                                    if (it.code == ErrorCode.ERROR_USER_HIDDEN.code) {//设置隐藏搜索
                                        // A hidden-user error is shown as blocked-me when the list
                                        // entry already says so.
                                        if (listUserEntity?.isBlockedMe == true) { //被拉黑
                                            saveErrorUser(isBlockedMe = true)
                                            showHidden(HIDE_BLOCKED_ME)
                                        } else {
                                            saveErrorUser(isHidden = true)
                                            showHidden(HIDE_HIDDEN)
                                        }
                                        analysisLog()
                                    } else if (it.code == ErrorCode.ERROR_BLOCKED_YOU.code) {//被拉黑
                                        saveErrorUser(isBlockedMe = true)
                                        showHidden(HIDE_BLOCKED_ME)
                                    } else if (it.code == ErrorCode.ERROR_YOU_BLOCKED.code) {//主动拉黑
                                        saveErrorUser(isBlocked = true)
                                        // Blocked-by-me still draws the profile, with the unblock
                                        // bar, through setData.
                                        setData(true)
                                    } else if (it.code == ErrorCode.ERROR_USER_IS_UNAVAILABLE.code) {
                                        showHidden(HIDE_BLOCKED_ME)
                                    } else {
                                        // For any other error the error view shows only when
                                        // nothing is drawn; if the photo placeholder is up, a
                                        // retry that forces the loader is offered in its place.
                                        if (userEntity == null) {
                                            loadingView.showErrorView()
                                        }
                                        ToastUtils.textToast(it.message)
                                        if (photoLoading.visibility == View.VISIBLE && userEntity != null) {
                                            photoLoadError.visible(true)
                                            photoLoadError.click {
                                                requestProfile(true)
                                            }
                                        } else {
                                            photoLoadError.visible(false)
                                        }
                                    }

                                    if (pageFrom == "Spark" && (it.code == ErrorCode.ERROR_USER_HIDDEN.code || it.code == ErrorCode.ERROR_BLOCKED_YOU.code)) {
                                        // The Spark and Browse lists are told about hidden and
                                        // blocked-me errors so their entries for this user can
                                        // update.
                                        EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), blocked = 1))
                                    }

                                    if (pageFrom == "Browse" && (it.code == ErrorCode.ERROR_USER_HIDDEN.code || it.code == ErrorCode.ERROR_BLOCKED_YOU.code)) {
                                        EventBusHelper.post(UpdateHideFromSearchEvent(userEntity?.userId.toString(), true))
                                    }

                                },
                                mActionDone = {}
                        )
                )
    }

    /**
     * When the text arrives after server data was drawn, it is patched onto userEntity and the
     * list refreshed; a non-empty text inserts item "26" before item "17".
     */
    private fun getHelpCenter() {
        if (boolean(CommonR.bool.has_help_center)) {
            ApiService.api.getUserHelpCenter(userId.toString())
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, success = {
                        helpString = it.help
                        if (userAdapter.isFromRequest) {
                            userEntity?.help = helpString.orEmpty()
                            userAdapter.notifyDataSetChanged()
                        }
                        if (it.help.isNotEmpty()) {
                            userAdapter.insertTypeByTypeBefore("17", "26")
                        }
                    }))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateFriendlyJoke(event: UpdateFriendlyJokeEvent) {
        // Only the own profile reacts; userEntity and the adapter's user are both updated, then
        // the joke section refreshes after the next layout.
        if (userEntity?.userId == UserManager.getInstance().user?.userId) {
            userEntity?.friendlyJokeCnt = event.count
            userEntity?.friendlyJoke = event.des
            userAdapter.user.apply {
                friendlyJokeCnt = event.count
                friendlyJoke = event.des
            }
            infoRecycler.post {
                userAdapter.notifyJokeSection()
            }

        }
    }

    /**
     * A non-empty wish inserts item "31" after "8" the first time; if "31" is already listed it is
     * just refreshed. The reply is also stored in wishEntity for later profiles.
     */
    private fun getLifeWish() {
        ApiService.api.getMyWishInfo(userId = userId.toString())
                .compose(RxUtil.ioMain())
                .subscribe(
                        HttpResultSubscriber(
                                success = {
                                    userEntity?.wishGoal = it
                                    wishEntity = it
                                    if (it.content.isNotEmpty()) {
                                        val existPosition = userAdapter.data.indexOf("31")
                                        if (existPosition < 0) {
                                            userAdapter.insertTypeByTypeAfter(
                                                    "8",
                                                    "31"
                                            )
                                        } else {
                                            userAdapter.notifyItemChanged(existPosition)
                                        }
                                    }
                                },
                                mActionDone = {}
                        )
                )
    }

    /**
     * Runs only when app_centers contains 17; a non-empty list replaces the adapter's work list
     * and inserts item "22" before "14".
     */
    private fun getVitaeInfo() {
        if (intArray(CommonR.array.app_centers).contains(17)) {
            ApiService.api.getVitaeInfo(userId)
                    .compose(RxUtil.ioMain())
                    .subscribe(
                            HttpResultSubscriber(
                                    this,
                                    success = {
                                        if (it.isNotEmpty()) {
                                            userAdapter.vitaeWorkList.clear()
                                            userAdapter.vitaeWorkList.addAll(it)
                                            userAdapter.insertTypeByTypeBefore("14", "22")
                                        }
                                    }
                            )
                    )

        }
    }

    /**
     * Counts the questions whose userAnswerId is set and stores the number on the adapter and in
     * tempSameQuestionCount. Example: 5 questions with 2 answer ids set give 2. An empty list
     * changes nothing.
     */
    private fun getFunQuestion() {
        userId?.let {
            ApiService.api.getAnsweredList(it)
                    .compose(RxUtil.ioMain())
                    .subscribe(
                            HttpResultSubscriber(
                                    this,
                                    success = { funQuestionList ->
                                        if (funQuestionList.isNotEmpty()) {
                                            val sameQuestionCount = funQuestionList.count { entity ->
                                                !entity.userAnswerId.isNullOrEmpty()
                                            }
                                            userAdapter.user.sameQuestionCount = sameQuestionCount
                                            tempSameQuestionCount = sameQuestionCount
                                            infoRecycler.post {
                                                userAdapter.notifyFunQuestion()
                                            }
                                        }
                                    }
                            )
                    )
        }
    }

    /**
     * 处理强制验证逻辑
     */
    private fun handleUserVerifyLogic() {
        val user = UserManager.getInstance().user
        //1：强制验证
        val isMandatoryVerification =
                user != null
                        && user.mandatoryVerificationFlag == 1
                        && ForceVerifyManager.getInstance().needForceVerifyStepCount > 0
        if (isMandatoryVerification) {
            ForceVerifyManager.getInstance().showForceVerifyTipDialog(requireActivity()) {
                ForceVerifyManager.getInstance().showVerifyDialogOrGuideline(requireActivity())
            }
        }
    }

    /**
     * 监听websocket链接状态变化
     */
    private fun initCheckWebSocketConnect() {
        // Pairs with removeListener in onDestroyView; without a WebSocket manager nothing is
        // attached.
        WsManager.getDefault()?.setWsStatusListener(wsSocketListener)
    }

    /**
     * Creates a placeholder entity holding only the id when none exists, sets the requested flags
     * and caches it, so a later visit draws the hidden or blocked state from cache at once.
     */
    private fun saveErrorUser(isBlockedMe: Boolean = false, isHidden: Boolean = false, isBlocked: Boolean = false) {
        if (userEntity == null) {
            userEntity = UserEntity(userId = userId ?: "")
        }
        if (isBlockedMe) {
            userEntity?.blockedMe = 1
        }
        if (isHidden) {
            userEntity?.hidden = 1
        }
        if (isBlocked) {
            userEntity?.blocked = 1
        }
        UserManager.getInstance().putUserInfo(userEntity!!)
    }
    /**
     * Opens the chat with just the id; the chat item is a minimal ListUserEntity passed as JSON.
     */
    private fun actionMessage() {
        val targetUser = userEntity
        go("/message/messageChat") {
            withString("userId", targetUser?.userId)
            withString("chat_user_item_data_key", JsonUtil.toJson(ListUserEntity(userId = targetUser?.userId.orEmpty())))
        }
        AnalysisHelper.logEvent("User_profile_Message_Type")
    }

    /**
     * On a true result privateAlbumStatus becomes 2 and both adapters redraw the request state; a
     * false result changes nothing and logs nothing.
     */
    fun requestPrivateAlbum() {
        ApiService
            .getApi()
            .actionPrivateAlbum(userEntity?.userId.toString(), "request")
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    userEntity?.privateAlbumStatus = 2
                    setRequestPrivateAccess()
                    // Logged only once the server accepts the request.
                    AnalysisHelper.logEvent("User_profile_Request_Private_Successful")
                }
            }, { }))
    }

    /**
     * setPhotos rebuilds the strip from the entity so the private items reflect the new status.
     */
    private fun setRequestPrivateAccess() {
        userAdapter.setRequestPrivateAccess()
        userEntity?.let { userPhotoAdapter.setPhotos(it) }
        userPhotoAdapter.notifyDataSetChanged()
    }

    /**
     * 分享私密相册，自己对该用户隐藏资料时先弹出提示
     */
    fun doSharePrivatePhoto() {
        // Needs a loaded profile. If the viewer hides their own profile from this user, only the
        // hidden-profile dialog shows; otherwise the album is shared after verification and the
        // strip redrawn on a true result.
        val curUserEntity = userEntity ?: return
        if (UserManager.instance.user?.isHideProfileForUser(curUserEntity) == true) {
            CustomAlertDialog.getHiddenProfileDialog(requireContext()).show()
            return
        }

        context.needVerify {
            ApiService.getApi()
                .actionPrivateAlbum(userEntity?.userId.toString(), "share")
                .compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        userPhotoAdapter.notifyDataSetChanged()
                    }
                }))
        }
    }

    /**
     * 已拉黑：先解除拉黑
     * 自己没有照片：提示上传照片
     * 已隐藏：需要解隐藏
     * 否则验证后执行 action
     */
    fun requestStatusCheck(action: () -> Unit) {
        val curUser = UserManager.instance.user
        if (userEntity?.isBlocked == true) {
            unblock()
            return
        }
        val photos = UserManager.instance.user?.photos
        if (photos.isNullOrEmpty()) {
            showUploadYourBestPhotoTip()
            return
        }

        // A null profile or viewer counts as not hidden, so the action just runs after
        // verification.
        val isHiddenUser = (userEntity?.let { user -> curUser?.isHideProfileForUser(user) } == true)
        if (isHiddenUser) {
            unHide(true) {
                context.needVerify { action() }
            }
        } else {
            context.needVerify { action() }
        }
    }

    /**
     * Toggles the block: a blocked profile is unblocked at once, any other gets the block dialog,
     * which asks for a reason or offers a report. Success updates the local flag and posts
     * UpdateUserStateEvent, which this fragment's own subscriber also receives.
     */
    fun actionBlock() {
        if (userEntity?.isBlocked == true) {
            ApiService.getApi().unblockUser(userId.toString()).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        userEntity?.blocked = 0
                        val updateBlockedEvent = UpdateUserStateEvent(userEntity?.userId.toString(), blocked = 0)
                        EventBusHelper.post(updateBlockedEvent)
                        ToastUtils.textToast(
                            string(com.ralrofen.common.R.string.label_unblocked_tips),
                            level = ToastUtils.TOAST_LEVEL_SUCCESS
                        )
                    }
                }, { }))
        } else {
            BlockUserDialog(requireContext(), { reason ->
                ApiService.getApi().blockUser(userId.toString(), reason)
                    .compose(RxUtil.ioMain()).compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        if (it.result) {
                            userEntity?.blocked = 1
                            EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), blocked = 1))
                        }
                    }, { }))
            }, {
                go("/setting/report_feedback") {
                    withString("user_id", userId)
                }
            }).show()
        }
    }

    private fun showUserHasBlockDialog() {
        CustomAlertDialog(
            requireContext(),
            getString(com.ralrofen.common.R.string.label_member_block_title),
            getString(com.ralrofen.common.R.string.label_unblock_member_tip),
            rightText = string(com.ralrofen.common.R.string.label_ok),
            rightBtnColor = com.ralrofen.common.R.color.text_theme
        ).show()
    }

    /**
     * Gates in order: the viewer must have photos, the profile must not be blocked, a non-gold
     * viewer may need to unhide, and a not-yet-liked profile needs like quota left. Accounts older
     * than a day go through VerifyDialog.shouldShow, then like runs after verification.
     */
    fun actionLike() {
        val curUser = UserManager.instance.user
        val photos = curUser?.photos
        if (photos.isNullOrEmpty()) {
            showUploadYourBestPhotoTip()
            return
        }
        if (userEntity?.isBlocked == true) {
            unblock()
            return
        }
        userEntity?.let {
            if (UserHelper.likeActionNeedUnHide(it) && UserManager.instance.user?.isGold == false) {
                unHide()
                return
            }
        }
        if (userEntity?.liked == 0 && !ServiceConfigManager.instance.canLike()) {
            WinkLimitDialog(requireContext(), userEntity?.username.toString(), WinkLimitDialog.TYPE_LIKE).show()
        } else {
            if (!registerIn1Day) {
                val listUserEntity = JsonUtil.fromJson<ListUserEntity>(
                    JsonUtil.toJson(userEntity), ListUserEntity::class.java
                )
                VerifyDialog.shouldShow(requireContext(), listUserEntity)
            }
            context.needVerify(action = ::like)
        }
    }

    /**
     * First matching case wins: blocked goes to unblock; a viewer who hides from them and is not
     * gold unhides and then retries actionWink; a wink limit shows its dialog; spent quota shows
     * the quota dialog; otherwise the wink is sent.
     */
    fun actionWink() {
        val curUser = UserManager.instance.user
        userEntity?.let { usr ->
            when {
                usr.isBlocked -> unblock()
                curUser?.isHideProfileForUser(usr) == true && !curUser.isGold -> {
                    unHide(true, { actionWink() })
                }
                usr.limitPremiumAndVerifyWinkOnly() -> {
                    showLimitWinkDialog()
                }
                !ServiceConfigManager.instance.canWink() -> {
                    WinkLimitDialog(requireContext(), usr.username, WinkLimitDialog.TYPE_WINK).show()
                }
                else -> {
                    if (!registerIn1Day) {
                        val listUserEntity = JsonUtil.fromJson<ListUserEntity>(
                            JsonUtil.toJson(userEntity),
                            ListUserEntity::class.java
                        )
                        VerifyDialog.shouldShow(requireContext(), listUserEntity)
                    }
                    wink(usr.verified, usr.verifiedIncome)
                }
            }
        }
    }

    /**
     * Asks first; unHideProfile runs only on confirm, and successFun only after the server
     * accepts.
     */
    fun unHide(
        showLoading: Boolean = false,
        successFun: (() -> Unit)? = null
    ) {
        CustomAlertDialog.getDealBySelfHiddenProfileDialog(requireContext()) {
            unHideProfile(this, showLoading, successFun)
        }.show()
    }

    /**
     * Clears the viewer's privacy setting with value 0: "hidden_gender" when hiddenGender is
     * positive, otherwise "hidden_all". The loader is dismissed on both success and error, and
     * successFun runs only on success.
     */
    private fun unHideProfile(owner: LifecycleOwner,
        showLoading: Boolean = false,
        successFun: (() -> Unit)? = null) {
        if (showLoading) {
            this.showLoading()
        }
        val oriHiddenGender = UserManager.instance.user!!.hiddenGender
        val param = if (oriHiddenGender > 0) "hidden_gender" else "hidden_all"
        ApiService.getApi()
                .setProfilePrivacy(param, 0L)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(owner,
                        {
                            if (showLoading) {
                                dismissLoading()
                            }
                            successFun?.invoke()
                        },
                        {
                            if (showLoading) {
                                dismissLoading()
                            }
                        }
                    )
                )
    }

    /**
     * On success records hasRequestedPhoto = 1 and rebuilds the strip so the request state shows.
     */
    fun inviteUserPostPhoto() {
        ApiService.getApi().inviteUserPostPhoto(userEntity?.userId.toString()).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    userEntity?.hasRequestedPhoto = 1
                    userEntity?.let {
                        userPhotoAdapter.setPhotos(it)
                    }
                    userPhotoAdapter.notifyDataSetChanged()
                }
            }, { }))
    }

    /**
     * noteDate is stored in whole seconds; for example 123,456,789 ms becomes "123456". Both
     * userEntity and the adapter's user get the note before the section refreshes.
     */
    fun saveNote(note: String) {
        ApiService.getApi().savePrivateNote(note, userEntity?.userId ?: "")
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(
                this,
                {
                    userEntity?.note = note
                    userEntity?.noteDate = (System.currentTimeMillis() / 1000).toString()
                    userAdapter.user.note = note
                    userAdapter.notifyPrivateNote()
                    EventBusHelper.post(PrivateNoteEvent())
                },
                { },
                { }
            ))
    }

    /**
     * Shown when the viewer has no photos; the Add action is UploadPhotoTipAction.
     */
    fun showUploadYourBestPhotoTip() {
        CustomAlertDialog(
            requireContext(),
            rightText = string(com.ralrofen.common.R.string.label_Add_Photos),
            title = string(com.ralrofen.common.R.string.label_upload_your_best_photos),
            content = string(com.ralrofen.common.R.string.tips_need_upload_photo),
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightAction = UploadPhotoTipAction
        ).show()
    }

    /**
     * Unmatches only after confirmation; both callbacks are empty, so nothing on this page changes
     * afterwards.
     */
    private fun actionRemove() {
        CustomAlertDialog(
            requireContext(),
            content = string(R.string.remove_profile_new_tips),
            leftText = string(R.string.label_cancel),
            rightText = string(R.string.label_ok),
            rightAction = {
                val userId = Integer.parseInt(userEntity?.userId ?: "0")
                ApiService.getApi()
                    .unMatchedUsers(userId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(onSuccess = {}, onError = {})
                    )
            }
        ).show()
    }

    /**
     * Gold users rematch directly, others go to the upgrade page with rematch context. Success
     * clears the expired state, marks the profile liked and redraws buttons and badge.
     */
    internal fun actionRematch() {
        if (UserManager.getInstance().getUser()?.isGold == true) {
            ApiService.getApi()
            .rematch(userEntity?.userId.toString())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                matchedExpired = false
                userEntity?.matchedExpired = 0
                userEntity?.liked = 1
                userAdapter.userEntity = userEntity
                loadActionButton()
                bindLikeView()
                EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), rematch = true))
            }, onError = {}))
        } else {
            goUpgrade("PAYMENT_BANNER_INDEX_REMATCH", userEntity?.gender?:0, userEntity?.avatar.toString(),
                "User_Profile_Page_View"
            )
        }
    }

    /**
     * On success marks the profile liked; if they already liked the viewer it is a match, with the
     * match dialog, a redraw and matchState 1. The toast follows the profile's gender, the new
     * state is posted, and a rate-us prompt may show once.
     */
    private fun like() {
        ApiService.getApi()
            .likeUser(userEntity?.userId.toString())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    userEntity?.liked = 1
                    // 1 when the like produced a match, -1 otherwise
                    var matchState = -1
                    if (userEntity?.likedMe == 1) {
                        val listEntity = JsonUtil.fromJson(JsonUtil.toJson(userEntity), ListUserEntity::class.java)
                        listEntity?.let {
                            MatchDialog(requireContext(), it, "UserProfile").show()
                        }
                        setData()
                        AnalysisHelper.logEvent("User_profile_Matches")
                        matchState = 1
                    }
                    loadActionButton()
                    ToastUtils.textToast(
                        getString(
                            if (TypeConfig.getInstance().isFemale(userEntity?.gender ?: 0)) {
                                R.string.you_like_her
                            } else if (TypeConfig.getInstance().isMale(userEntity?.gender ?: 0)) {
                                R.string.you_like_him
                            } else {
                                R.string.you_like_them
                            }, userEntity?.username?.uppercase()
                        ),
                        level = ToastUtils.TOAST_LEVEL_SUCCESS
                    )
                    EventBusHelper.post(
                        UpdateUserStateEvent(
                            userEntity?.userId.toString(),
                            isLiked = 1,
                            isMatched = matchState
                        )
                    )
                    AnalysisHelper.logEvent("User_profile_Like_Successful")

                    // Under the older rule only non-gold users get the rate prompt here.
                    if (!boolean(R.bool.new_append_rate_rule)) {
                        if (UserManager.getInstance().getUser()?.isGold == false) {
                            showRateUsDialog("key_is_show_rate_like_profile")
                        }
                    }
                } else {
                    ToastUtils.textToast("liked failed", level = ToastUtils.TOAST_LEVEL_FAIL)
                }
            }, {}))
    }

    /**
     * Copies the profile into a ListUserEntity, or builds one holding only the verification flags
     * when there is none. A saved default wink type is sent at once unless userWinkReChose asks
     * for the dialog, which also offers chat-room invites and greeting cards.
     */
    private fun wink(verifiedPhoto: Int, verifiedIncome: Int) {
        var listUserEntity = userEntity?.let {
            JsonUtil.fromJson(JsonUtil.toJson(it), ListUserEntity::class.java)
        }
        if (listUserEntity == null) {
            listUserEntity = ListUserEntity()
            listUserEntity.verified = verifiedPhoto
            listUserEntity.verifiedIncome = verifiedIncome
        }
        val defaultWinkType = SharedPreferenceUtil.get(KEY_WINK, "")
        if (UserHelper.userWinkReChose(listUserEntity, defaultWinkType)) {
            WinkDialog(
                requireContext(),
                listUserEntity,
                { sendWink(it) },
                childFragmentManager,
                lifecycle,
                { msg, roomId, roomName -> sendTopicMsgByHttp(msg, roomId, roomName) },
                { attachID, cardId, message ->
                    sendGreetingCardByHttp(
                        attachID,
                        cardId,
                        message
                    )
                }
            ).show()
        } else {
            sendWink(defaultWinkType)
        }
    }

    /**
     * Success stops further winks to this user, adds one to today's count in the live config,
     * stores 1 under KEY_WINK_COUnT_TODAY and redraws the buttons.
     */
    private fun sendWink(winkType: String) {
        userEntity?.let {
            ApiService.getApi().sendWink(
                it.userId,
                UserManager.getInstance().getUser()?.userId ?: "",
                null,
                winkType
            ).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    userEntity?.canWink = 0
                    val serviceConfigEntity = ServiceConfigManager.getInstance().configLiveDate.value!!
                    serviceConfigEntity.curWinkCnt += 1
                    SharedPreferenceUtil.put("KEY_WINK_COUnT_TODAY", 1)
                    loadActionButton()
                    ToastUtils.textToast(
                        R.string.wink_success_tips,
                        level = ToastUtils.TOAST_LEVEL_SUCCESS,
                        textSize = 15f,
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    )
                    EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), canWink = 0))

                    val appendWinkType = SharedPreferenceUtil.get(KEY_WINK, "")
                    // "Default Setting" is "1" when no wink type is saved, otherwise "0".
                    AnalysisHelper.logEvent(
                        "User_profile_Wink_Successful",
                        mapOf(
                            "Wink Types" to appendWinkType,
                            "Default Setting" to if (appendWinkType.isEmpty()) "1" else "0"
                        )
                    )

                    // Under the new rule everyone may get the prompt, under the old rule only
                    // non-gold users; either way once per key.
                    if (boolean(R.bool.new_append_rate_rule)) {
                        showRateUsDialog("key_is_show_rate_in_wink")
                    } else {
                        if (UserManager.getInstance().getUser()?.isGold == false){
                            showRateUsDialog("key_is_show_rate_in_wink")
                        }
                    }
                }, {}, {}))
        }
    }

    /**
     * A chat-room invite counts as the wink: it stops further winks and redraws the buttons, but
     * leaves the daily counters alone.
     */
    private fun sendTopicMsgByHttp(msg: String, roomId: String, roomName: String) {
        userEntity?.let {
            ApiService.getApi().sendWinkForInviteChatRoom(
                it.userId,
                UserManager.getInstance().getUser()?.userId ?: "",
                msg,
                roomId = roomId,
                roomName = roomName
            ).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    userEntity?.canWink = 0
                    loadActionButton()
                    ToastUtils.textToast(
                        R.string.label_wink_sent,
                        level = ToastUtils.TOAST_LEVEL_SUCCESS,
                        textSize = 15f,
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL,
                        fontRes = com.ralrofen.libs.R.font.hind_semibold
                    )
                }, {}, {}))
        }
    }

    /**
     * Sends the chosen greeting card; all three callbacks are empty, so the page does not change.
     */
    private fun sendGreetingCardByHttp(attachID: String, cardId: String, message: String) {
        userEntity?.let {
            ApiService.getApi().sendGreetingCard(
                it.userId,
                attachID,
                cardId,
                message,
                string(R.string.greeting_card_engine)
            )
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {}, {}, {}))
        }
    }

    fun unblock(successFun: (() -> Unit)? = null) {
        // Nothing happens until a profile is loaded. successFun runs after the unblock is
        // confirmed.
        userEntity?.let {
            CustomAlertDialog.getUnblockDialog(requireContext(), it.userId, this, {
                // The local flag is cleared first so setData switches from the unblock bar back to
                // the normal layout.
                it.blocked = 0
                setData()
                successFun?.invoke()
            }).show()
        }
    }

    /**
     * Same flow as unblock, with a callback that always exists.
     */
    internal fun unblockFormPrivateNote(successFun: () -> Unit = {}) {
        userEntity?.let {
            CustomAlertDialog.getUnblockDialog(requireContext(), it.userId, this, {
                it.blocked = 0
                setData()
                successFun()
            }).show()
        }
    }

    /**
     * Three paths: a non-gold user who has not hidden this profile goes to upgrade; a hidden one
     * is unhidden; otherwise it is hidden. search_use_new_api picks the endpoint, and success
     * flips hideFromSearch and posts two events.
     */
    internal fun hideFromSearch(){
        if (UserManager.getInstance().user?.isGold()==false && userEntity?.isHideFromSearch==false) {
            goUpgrade(onArrival = { })
        } else if (userEntity?.isHideFromSearch==true){
            if(boolean(R.bool.search_use_new_api)){
                ApiService.getApi().newUnHideProfileFromSearch(userEntity?.userId.toString())
            }else{
                ApiService.getApi().unHideProfileFromSearch(userEntity?.userId.toString())
            }.compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(this,{
                    userEntity?.hideFromSearch = 0
                    ToastUtils.textToast(string(R.string.un_hide_from_search_success), level = ToastUtils.TOAST_LEVEL_SUCCESS)
                    EventBusHelper.post(UpdateHideFromSearchEvent(userEntity?.userId.toString(),false))
                    EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), isHideFormSearch = 0))
                },{ }))
        } else {
            if(boolean(R.bool.search_use_new_api)){
                ApiService.getApi().newHideProfileFromSearch(userEntity?.userId.toString())
            }else{
                ApiService.getApi().hideProfileFromSearch(userEntity?.userId.toString())
            }
                    .compose(RxUtil.ioMain()).compose(withLoading())
                    .subscribe(HttpResultSubscriber(this,{
                        userEntity?.hideFromSearch = 1
                        ToastUtils.textToast(string(R.string.hide_from_search_success), level = ToastUtils.TOAST_LEVEL_SUCCESS)
                        EventBusHelper.post(UpdateHideFromSearchEvent(userEntity?.userId.toString(),true))
                        EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), isHideFormSearch = 1))
                    },{ }))
        }
    }

    /**
     * Passes the current text as "msgContent"; the dialog either sends a message or hands back
     * edited text. commitAllowingStateLoss lets it open even after the state has been saved.
     */
    private fun showIceBreakDialog(iceBreakText: String?){
        val dialog = IceBreakDialog({
            sendIceBreakMsg(it)
        }, {
            it?.let{setIceBreakText(it)}
        }, userId?:"",this)
        val bundle = Bundle()
        bundle.putString("msgContent",iceBreakText)
        dialog.arguments = bundle
        childFragmentManager.beginTransaction().add(dialog,IceBreakDialog::class.simpleName).commitAllowingStateLoss()
    }

    /**
     * Gold users send through the message service and the suggestion clears; others keep the text
     * and go to the upgrade page.
     */
    private fun sendIceBreakMsg(it: String?) {
        if (it.isNullOrEmpty()) return
        if (UserManager.getInstance().user?.isGold()== true) {
            setIceBreakText("")
            MessageProvider.getInstance()?.service?.sendMessage(it,userEntity?.userId.toString(),userEntity?.roomId.toString())
            ToastUtils.textToast(
                    R.string.message_sent_new,
                    level = ToastUtils.TOAST_LEVEL_SUCCESS,
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL,
                    textSize = 14f
            )
            llIceBreak.gone()
        } else {
            setIceBreakText(it)
            goUpgrade(openFrom ="Useprofile_Message quick")
        }
    }

    /**
     * Logs only when pageFrom is known; a pending profile overrides pageType with "Pending".
     */
    private fun analysisLog() {
        val isVerified = if (userEntity?.isVerified == true) "Yes" else "No"
        pageType = if (userEntity?.profilePending() == true) "Pending" else pageType
        if (!pageFrom.isNullOrEmpty()) {
            AnalysisHelper.logEvent("User_Profile_Page_View",
                mapOf("Page_from" to pageFrom!!,
                    "Verified" to isVerified,
                    "Page Type" to pageType))
        }
    }

    /**
     * An edited photo reloads the whole profile with that photo marked for a cache refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoEditEvent(event: EditPhotoEvent) {
        setUserInfo(event.photoEntity)
    }

    /**
     * Events for this id update it in place: a block redraws and closes the activity when the page
     * is not resumed, an unblock requests the profile again, and the search and wink flags copy
     * over. Events for any other id reload this profile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserStateEvent) {
        if (event.userId == userEntity?.userId) {
            when (event.isBlocked) {
                1 -> {
                    userEntity?.blocked = 1
                    setData()
                    if (!isResumed) {
                        activity?.finish()
                    }
                }
                0 -> {
                    requestProfile(false)
                }
            }
            when (event.isHideFormSearch) {
                1 -> {
                    userEntity?.hideFromSearch = 1
                }
                0 -> {
                    userEntity?.hideFromSearch = 0
                }
            }
            when (event.canWink) {
                1 -> {
                    userEntity?.canWink = 1
                }
                0 -> {
                    userEntity?.canWink = 0
                }
            }
        } else {
            requestProfile()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateProfileCommentEvent(event: UpdateProfileCommentEvent) {
        // Replaces the latest comments and subtracts removed ones, never below zero. Example: 3
        // comments and 1 removed leave 2; 3 and 5 removed leave 0.
        if (userEntity?.userId != event.profId) {
            return
        }
        userAdapter.userProfilePostCommentProvider.commentEntityList = event.lastProfileComment
        if (event.needRemoveSize <= userAdapter.userProfilePostCommentProvider.profileCommentNumber) {
            userAdapter.userProfilePostCommentProvider.profileCommentNumber -= event.needRemoveSize
        } else {
            userAdapter.userProfilePostCommentProvider.profileCommentNumber = 0
        }
        if (userAdapter.userProfilePostCommentProvider.profileCommentNumber < 0) userAdapter.userProfilePostCommentProvider.profileCommentNumber =
            0
        val commentPosition = userAdapter.data.indexOf("14")
        userAdapter.notifyItemChanged(commentPosition)
    }

    /**
     * Updates the adapter's share state and stores the event's value in canAccessMyPrivate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sharePrivatePhotoEvent(event: SharePrivatePhotoEvent){
        if (event.userId != userEntity?.userId) return

        when(event.hadSharePrivatePhoto){
            SharePrivatePhoto.UN_SHARE_ACTION -> {
                userAdapter.setSharePrivateAlbum(false)
            }
            SharePrivatePhoto.SHARE_ACTION ->{
                userAdapter.setSharePrivateAlbum(true)
            }
            else -> {}
        }

        userEntity?.canAccessMyPrivate = event.hadSharePrivatePhoto.value
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileVideoEvent) {
        // Only the own profile shows the updated video list.
        if (isPreview) {
            userAdapter.updateVideos(UserManager.getInstance().user?.profileVideo)
        }
    }

    /**
     * On return from the photo browser, applies any access change and scrolls the strip to the
     * browsed index, syncing the labels 200 ms later once it has moved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PhotoBrowserEvent) {
        if (userEntity?.userId != event.userId) return
        event.requestPrivateAlbumAccess?.let {
            userEntity?.privateAlbumStatus = it
            userAdapter.setRequestPrivateAccess()
            userPhotoAdapter.setRequestPrivateAccess(status = it)
        }
        try {
            photoRecycler.scrollToPosition(event.index)
            photoRecycler.postDelayed({
                photoScrollIndex(event.index)
            }, 200L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same return path, applying a changed request state and rebuilding both lists before
     * scrolling.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PhotoBrowserRemindEvent) {
        if (userEntity?.userId != event.userId) return
        event.hasRequestedPhoto?.let {
            userEntity?.hasRequestedPhoto = it
            userPhotoAdapter.setPhotos(userEntity!!)
            userPhotoAdapter.notifyDataSetChanged()
            userAdapter.notifyDataSetChanged()
        }
        try {
            photoRecycler.scrollToPosition(event.index)
            photoRecycler.postDelayed({
                photoScrollIndex(event.index)
            }, 200L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The top-view callback is set only when hosted by UserProfileActivity; in any other host its
     * calls are skipped.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is UserProfileActivity) {
            profileTopViewCallback = context as ProfileTopViewCallback
        }
    }

    /**
     * Removes the first 1004 item from the strip and syncs to the last remaining item, then
     * redraws the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        userPhotoAdapter.data.find { it.type == 1004 }?.let {
            userPhotoAdapter.remove(it)
            photoScrollIndex(userPhotoAdapter.data.size - 1)
        }
        userAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        if (event.expired) {
            userAdapter.notifyDataSetChanged()
        }
    }
    /**
     * 刷新评论数据
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NewProfileCommentEvent) {
        requestProfile()
    }

    /**
     * state 0 or above updates the comment in place; -1 for this user reloads the profile; null is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventCommentState(event: ProfileCommentEvent) {
        if (event.state != null && event.state!! >= 0) {
            getUserAdapter().updateCommentState(event)
            return
        } else if ((event.state != null && event.state == -1) && event.userId == userId) {
            requestProfile()
        }
    }

    /**
     * 刷新对照片点赞
     * @param event LikeUserPhotoEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeUserPhotoEvent) {
        dealLikePhoto(event.userEntity, event.attachId, true)
    }

    /**
     * 刷新对照片取消点赞
     * @param event CancelLikeUserPhotoEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CancelLikeUserPhotoEvent) {
        dealLikePhoto(event.userEntity, event.attachId, false)
    }

    /**
     * Takes the event's entity when it is this profile and, in preview, makes it the own user.
     * Like counts then change in all four albums for attachId, and the strip and cache are
     * refreshed.
     */
    private fun dealLikePhoto(otherUserEntity: UserEntity, attachId: String?, isAdd: Boolean) {
        if (userEntity?.userId == otherUserEntity.userId) {
            userEntity = otherUserEntity
        }
        if (isPreview) {
            UserManager.getInstance().user = userEntity
        }
        userEntity?.let {
            changeLikeCnt(it.photos, attachId, isAdd)
            changeLikeCnt(it.privateAlbum, attachId, isAdd)
            changeLikeCnt(it.luxuryAlbum, attachId, isAdd)
            changeLikeCnt(it.petAlbum, attachId, isAdd)

            getUserPhotoAdapter().setPhotos(it)
            UserManager.getInstance().putUserInfo(it)
        }
    }

    /**
     * 更改点赞数量
     */
    private fun changeLikeCnt(list: List<PhotoEntity>, attachId: String?, isLike: Boolean) {
        // Every item with the attachId changes: a like sets liked to 1 and adds one, an unlike
        // sets 0 and subtracts one.
        list.forEach {
            if (it.attachId == attachId) {
                if (isLike) {
                    it.liked = 1
                    it.likeCnt++
                } else {
                    it.liked = 0
                    it.likeCnt--
                }
            }
        }
    }

    /**
     * 刷新对照片评论
     * @param event NewProfilePhotoCommentEvent 评论发送成功
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NewProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, true)
    }

    /**
     * 刷新对照片删除评论
     * @param event DeleteProfilePhotoCommentEvent 评论删除成功
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, false)
    }

    /**
     * 点亮彩虹轮
     * @param event LightUpPrideMonthEvent 点亮彩虹轮
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun lightUpPrideMonthEvent(event: LightUpPrideMonthEvent) {
        // Only reacts to events from the profile page; the window dims to 40% while the popup
        // shows and returns to 100% on dismiss.
        if (event.from == "KEY_OPEN_FROM_PROFILE") {
            activity?.let {
                val monthSuccess = GetPrideMonthSuccessPopWindow(it)
                monthSuccess.setOnDismissListener {
                    val windwoLp = requireActivity().window.attributes
                    windwoLp.alpha = 1f
                    requireActivity().window.attributes = windwoLp
                }
                if (!monthSuccess.isShowing) {
                    monthSuccess.showAtLocation(mRoot, Gravity.CENTER, 0, 0)
                    //降低透明度
                    val windowLp = requireActivity().window.attributes
                    windowLp.alpha = 0.4f
                    requireActivity().window.attributes = windowLp
                }
            }
        }
    }

    /**
     * Ignored for other users; otherwise comment counts in all four albums change and the strip
     * and cache refresh.
     */
    private fun dealCommentPhoto(attachId: String?, userId: String?, isAdd: Boolean) {
        if (userId != userEntity?.userId) {
            return
        }
        userEntity?.let {
            changeCommentCnt(it.photos, attachId, isAdd)
            changeCommentCnt(it.privateAlbum, attachId, isAdd)
            changeCommentCnt(it.luxuryAlbum, attachId, isAdd)
            changeCommentCnt(it.petAlbum, attachId, isAdd)
            getUserPhotoAdapter().setPhotos(it)
            UserManager.getInstance().putUserInfo(it)
        }
    }

    private fun changeCommentCnt(list: List<PhotoEntity>, attachId: String?, isAdd: Boolean) {
        list.forEach {
            if (it.attachId == attachId) {
                if (isAdd) {
                    it.commentCnt++
                } else {
                    it.commentCnt--
                }
            }
        }
    }

    /**
     * Forces one edited photo to reload: pet (1007), main (1001) and luxury (1003) items get
     * appendUrlSuffix on their URL, a private (1002) item has useCache turned off. An attachId
     * that is not found changes nothing.
     */
    private fun updatePhotoData(photoEntity: PhotoEntity) {
        val attachId = photoEntity.attachId
        var index: Int
        if (photoEntity.type == 1007) {
            index = userEntity!!.petAlbum.indexOfFirst { it.attachId == attachId }
            if (index != -1) {
                userEntity!!.petAlbum[index].url = userEntity!!.petAlbum[index].url.appendUrlSuffix()
            }
        } else {
            when (photoEntity.type) {
                1001 -> {
                    index = userEntity!!.photos.indexOfFirst { it.attachId == attachId }
                    if (index != -1) {
                        userEntity!!.photos[index].url = userEntity!!.photos[index].url.appendUrlSuffix()
                    }
                }
                1002 -> {
                    index = userEntity!!.privateAlbum.indexOfFirst { it.attachId == attachId }
                    if (index != -1) {
                        userEntity!!.privateAlbum[index].useCache = false
                    }
                }
                1003 -> {
                    index = userEntity!!.luxuryAlbum.indexOfFirst { it.attachId == attachId }
                    if (index != -1) {
                        userEntity!!.luxuryAlbum[index].url = userEntity!!.luxuryAlbum[index].url.appendUrlSuffix()
                    }
                }
            }
        }
    }

    /**
     * Shows the dialog once per key; the key is marked right after showing.
     */
    private fun showRateUsDialog(form: String) {
        if (!SharedPreferenceUtil.get(form, false)) {
            RateUsDialog(requireContext()).show()
            SharedPreferenceUtil.put(form, true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNeedNextAnswerQuestionEvent(event: NeedNextAnswerQuestionEvent) {
        // In preview, copies the own user's question and answered count into the adapter's entity,
        // then refreshes item "11".
        if (isPreview) {
            getUserAdapter().userEntity!!.question = UserManager.getInstance().user!!.question
            if (getUserAdapter().userEntity!!.funQuestionAnswer != null) {
                getUserAdapter().userEntity!!.funQuestionAnswer!!.answeredCount = UserManager.getInstance().user!!.funQuestionAnswer!!.answeredCount
            } else {
                getUserAdapter().userEntity!!.funQuestionAnswer = UserManager.getInstance().user!!.funQuestionAnswer
            }
            val index = getUserAdapter().data.indexOfFirst { it == "11" }
            getUserAdapter().notifyItemChanged(index)
        }
    }

    /**
     * indexOfFirst gives -1 for a type that is absent, which later checks treat as no such album.
     */
    private fun calculatePhotoPosition() {
        firstIndexOfPrivate = getUserPhotoAdapter().data.indexOfFirst { it.type == 1002 }
        firstIndexOfLuxury = getUserPhotoAdapter().data.indexOfFirst { it.type == 1003 }
        firstIndexOfPet = getUserPhotoAdapter().data.indexOfFirst { it.type == 1007 }
    }

    /**
     * Scrolls to the first item of the album (1 main, 2 private, 5 luxury, 12 pet, 15 the given
     * albumId) and returns that position. Missing albums and any other type leave 0, and the
     * labels sync 200 ms later.
     */
    internal fun showPhotoAlbum(type: Int, albumId: Int): Int {
        var index = 0
        when (type) {
            1 -> {
                getPhotoRecycler().scrollToPosition(0)
                index = 0
            }
            2 -> {
                if (firstIndexOfPrivate > -1) {
                    getPhotoRecycler().scrollToPosition(firstIndexOfPrivate)
                    index = firstIndexOfPrivate
                }
            }
            5 -> {
                if (firstIndexOfLuxury > -1) {
                    getPhotoRecycler().scrollToPosition(firstIndexOfLuxury)
                    index = firstIndexOfLuxury
                }
            }
            12 -> {
                if (firstIndexOfPet > -1) {
                    getPhotoRecycler().scrollToPosition(firstIndexOfPet)
                    index = firstIndexOfPet
                }
            }
            15 -> {
                val position = getUserPhotoAdapter().data.indexOfFirst { it.albumId == albumId }
                if (position > -1) {
                    getPhotoRecycler().scrollToPosition(position)
                    index = position
                }
            }
        }
        getPhotoRecycler().postDelayed({ photoScrollIndex(index) }, 200L)

        return index
    }

    /**
     * Opens the browser with the whole strip as JSON; a photo not found in the strip opens at
     * position 0.
     */
    internal fun jumpBrowser(entity: PhotoEntity) {
        val index = getUserPhotoAdapter().data.indexOfFirst { it.attachId == entity.attachId }
        "/common/photoBrowser".go {
            withString("photos", JsonUtil.toJson(getUserPhotoAdapter().data))
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("is_preview", isPreview)
            withBoolean("IS_CAN_COMMENT", true)
            withString("OPEN_FROM", "open_form_profile")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBackToTopEvent(event: BackToTopProfileEvent) {
        getInfoRecycler().scrollToPosition(0)
    }

    private fun requestCustomizedTags() {

        val id = userId
        // Skips ids that are not all digits, because the tag API takes an Int.
        if (id == null || !id.myIsDigitsOnly()) return
        ApiService.api
            .getCustomizedHobby(id.toInt())
            .compose(RxUtil.ioMain<List<CustomizedHobbyEntity>>())
            .subscribe(HttpResultSubscriber<List<CustomizedHobbyEntity>>(onSuccess = {
                if (it.isNotEmpty()) {
                    getUserAdapter().user.customizedHobbyList = it.toMutableList()
                    mCustomizedTags = it.toMutableList()
                    getInfoRecycler().post {
                        getUserAdapter().notifyHobby()
                    }
                }
            }))
    }

    private fun showLimitWinkDialog() {
        // Needs an attached activity; its callback is empty.
        activity?.let {
            CustomAlertDialog2(it) { }.show()
        }
    }

}
