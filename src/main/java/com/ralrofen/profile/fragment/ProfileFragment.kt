package com.ralrofen.profile.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.data.entity.LifeWishEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.libs.BaseFragment
import com.ralrofen.profile.ProfileTopViewCallback
import com.ralrofen.profile.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ok.listener.WsStatusListener

class ProfileFragment : BaseFragment() {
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

        const val HIDE_HIDDEN = 0
        const val HIDE_BLOCKED_ME = 1
        const val HIDE_BLOCKED = 2
    }

    // 页面来源
    private var pageFrom: String? = null
    private var listUserEntity: ListUserEntity? = null

    private var isFromSearch: Boolean = false//搜索页面
    private var requestProfileSuccess: Boolean = false

    private var tempSameQuestionCount: Int = 0//临时缓存

    // ProfileTopView回调
    private var profileTopViewCallback: ProfileTopViewCallback? = null

    var userId: String? = null
    var userEntity: UserEntity? = null

    private var isPreview: Boolean = false//本人预览本页
    private var wishEntity: LifeWishEntity? = null
    private var winkUpgradeDialog: CustomAlertDialog? = null//wink升级弹窗

    private var userInfoLayoutManager: LinearLayoutManager? = null//基础信息布局管理器
    private var photoLayoutManager: LinearLayoutManager? = null//照片布局管理器
    private var matchedExpired: Boolean = false//匹配失效
    var scrollHideActionBtn = false
    /**
     * Scoped to this fragment, so it is cleared with the fragment rather than shared with the
     * activity.
     */
    private val userModel by lazy { UserModel.getInstance() }
    private val wanderAroundViewModel by lazy {
        ViewModelProvider(
            this,
            clearCreationExtras()
        )[WanderAroundViewModel::class.java]
    }

    /**
     * Inflated with no parent; an empty View stands in if inflation returns null, so callers never
     * get null.
     */
    private val loadingView by lazy {
        View.inflate(context, R.layout.loading_layout, null)
            ?: View(context)
    }
    /**
     * Each view lookup runs once and is cached, so the first access must come after the fragment's
     * view exists.
     */
    private val infoRecycler: RecyclerView by lazy { findViewByIdNoNull(R.id.rclProfileInfo) }
    private val photoRecycler: RecyclerView by lazy { findViewByIdNoNull(R.id.rclPhoto) }
    private val tagOnline: View by lazy { findViewByIdNoNull(R.id.tagOnline) }
    private val tvOnline: TextView by lazy { findViewByIdNoNull(R.id.tvOnline) }
    private val photoNum: TextView by lazy { findViewByIdNoNull(R.id.tvPhotoNum) }
    private val ivPrivateLock: ImageView by lazy { findViewByIdNoNull(R.id.ivPrivateLock) }

    private val csMatchedExpired: StickyBanner by lazy { findViewByIdNoNull(R.id.csExpired) }

    // 匹配失效按钮
    private val btnRematch: TextView by lazy { findViewByIdNoNull(R.id.btnRematch) }

    // wink
    private val ivWink: ImageView by lazy { findViewByIdNoNull(R.id.ivWink) }

    // 消息
    private val imgMsg: ImageView by lazy { findViewByIdNoNull(R.id.imgMsg) }

    // 喜欢/取消喜欢
    private val ivLike: ImageView by lazy { findViewByIdNoNull(R.id.ivLike) }

    private val tvIceBreakMsg: TextView by lazy { findViewByIdNoNull(R.id.tvIceBreakMsg) }
    private val tvSendMsg: TextView by lazy { findViewByIdNoNull(R.id.tvSendMsg) }
    private val llIceBreak: View by lazy { findViewByIdNoNull(R.id.llIceBreak) }
    private val unlockLyt: LinearLayout by lazy { findViewByIdNoNull(R.id.luyUnlock) }

    // 解除屏蔽按钮
    private val bottomUnblock: TextView by lazy { findViewByIdNoNull(R.id.btnUnblock) }
    private val profileIvLike: ImageView by lazy { findViewByIdNoNull(R.id.profileIvLike) }
    private val profileTvLike: TextView by lazy { findViewByIdNoNull(R.id.profileTvLike) }
    private val likeView: LinearLayout by lazy { findViewByIdNoNull(R.id.likeView) }
    private val llPhotoMum: LinearLayout by lazy { findViewByIdNoNull(R.id.llPhotoMum) }
    private val ivBottomBg: ImageView by lazy { findViewByIdNoNull(R.id.ivBottomBg) }
    /**
     * -1 means no index has been set.
     */
    private var firstIndexOfPrivate = -1
    private var firstIndexOfLuxury = -1
    private var firstIndexOfPet = -1
    private var mCustomizedTags: List<CustomizedHobbyEntity>? = null//自定义标签

    // 加载中布局
    private val photoLoading: LottieAnimationView? by lazy { view?.findViewById(R.id.photoLoading) }

    // 图片加载失败
    private val photoLoadError: ImageView? by lazy { view?.findViewById(R.id.ivError) }
    private val hideView: LinearLayout by lazy { findViewByIdNoNull(R.id.hideView) }
    private val tvAbnormalStateDescribe: TextView by lazy { findViewByIdNoNull(R.id.tvAbnormalStateDescribe) }
    private val btnAbnormalStateGoSearch: TextView by lazy { findViewByIdNoNull(R.id.btnAbnormalStateGoSearch) }
    private val tvAbnormalStateBlock: TextView by lazy { findViewByIdNoNull(R.id.tvAbnormalStateBlock) }
    private val tvAbnormalStateReport: TextView by lazy { findViewByIdNoNull(R.id.tvAbnormalStateReport) }

    private var showGoSearch: Boolean = false//是否显示Go to search 按钮
    private var pageType: String? = null
    private var jumpToAlbum: Int = -1
    private var helpString: String? = null
    /**
     * Read once per fragment instance; later changes in UserModel are not seen here.
     */
    private val isGuest by lazy { userModel.isGuest }
    private val registerIn1Day by lazy { userModel.registerIn1Day() }

    private val userPhotoAdapter: UserPhotoAdapter by lazy { UserPhotoAdapter(this) }
    /**
     * Null when read with no attached activity, and that null stays cached.
     */
    private val userAdapter: UserAdapter? by lazy { activity?.run { UserAdapter(this) } }
    private val pagerSnapHelper: PagerSnapHelper = PagerSnapHelper()
    /**
     * Bound to the main looper, so posted runnables run on the UI thread.
     */
    private val lifecycleHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Posting this runnable on the handler delays the call to removeTimeCountDownTimer.
     */
    private val timeCountDownTimer: Runnable by lazy { Runnable { removeTimeCountDownTimer() } }

    private val wsSocketListener: WsStatusListener = object : WsStatusListener() {}

    /**
     * Runs only for a non-empty userId and only when the photo adapter holds a private album. The
     * property is copied to a local so the launched work keeps the value checked here and can
     * smart-cast it.
     */
    val shareMyPrivateAlbum: (Boolean) -> Unit = { isUnBlurToAll: Boolean ->
        val userId = userId
        if (userId.isNullOrEmpty().not()) {
            lifecycleScope.launch {
                if (userPhotoAdapter.findPrivateAlbum() != null) {
                    // 共享相册

                    lifecycleScope.launch {
                        // The blur-request status is set on the scope's main dispatcher before the
                        // switch to IO, so observers see it before the share starts.
                        wsStatus.value = WsStatusSucc(WsCode.WEBSOCKET_REQUEST_BLUR)
                        // The status refresh finishes before the share call, both on the IO
                        // dispatcher.
                        withContext(Dispatchers.IO) {
                            privateAlbumViewModel.refreshWsStatus()
                            shareMyPrivateProfile(userId, isUnBlurToAll)
                        }
                    }
                }
            }
        }
    }
    /**
     * Throws if the fragment is not attached to an activity. The user name is null until
     * userEntity is loaded.
     */
    private val blockOrReportUser: () -> Unit = {
        requireActivity().run {
            val args = Bundle()
            args.putString("report_user_id", userId)
            args.putString("report_user_name", userEntity?.trueName)
            UserNavParamUtil.jump(report, args)
        }
    }
}
