package com.ralrofen.profile.fragment

import android.os.CountDownTimer
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.common.viewmodel.WanderAroundUserProfileViewModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.NotificationCategoryEnum
import com.ralrofen.profile.R
import com.ralrofen.profile.adapter.UserProfileAdapter
import com.ralrofen.profile.adapter.UserProfilePhotosAdapter
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import ok.listener.WsStatusListener
import okhttp3.Response
import okio.ByteString

class ProfileFragment : BaseFragment() {

    companion object

    private var isPreview: Boolean = false

    private var pageFrom: String? = null
    private var userEntity: UserEntity? = null

    private val userModel by activityViewModels<UserProfileViewModel>()
    private val wanderAroundViewModel by activityViewModels<WanderAroundUserProfileViewModel>()

    private val loadingView by bind<View>(R.id.loading_view)
    private val infoRecycler by bind<RecyclerView>(R.id.info_recycler)
    private val photoRecycler by bind<RecyclerView>(R.id.photo_recycler)
    private val tagOnline by bind<View>(R.id.tag_online)
    private val tvOnline by bind<TextView>(R.id.tv_online)
    private val photoNum by bind<TextView>(R.id.photo_num)
    private val ivPrivateLock by bind<ImageView>(R.id.iv_private_lock)
    private val csMatchedExpired by bind<View>(R.id.cs_matched_expired)
    private val btnRematch by bind<Button>(R.id.btn_rematch)
    private val ivWink by bind<ImageView>(R.id.iv_wink)
    private val imgMsg by bind<ImageView>(R.id.img_msg)
    private val ivLike by bind<ImageView>(R.id.iv_like)
    private val tvIceBreakMsg by bind<TextView>(R.id.tv_ice_break_msg)
    private val tvSendMsg by bind<TextView>(R.id.tv_send_msg)
    private val llIceBreak by bind<View>(R.id.ll_ice_break)
    private val unlockLyt by bind<View>(R.id.unlock_lyt)
    private val bottomUnblock by bind<View>(R.id.bottom_unblock)
    private val profileIvLike by bind<ImageView>(R.id.profile_iv_like)
    private val profileTvLike by bind<TextView>(R.id.profile_tv_like)
    private val likeView by bind<View>(R.id.likeView)
    private val llPhotoMum by bind<View>(R.id.ll_photo_num)
    private val ivBottomBg by bind<ImageView>(R.id.iv_bottom_background)

    private var firstIndexOfPrivate = -1
    private var firstIndexOfLuxury = -1
    private var firstIndexOfPet = -1
    private var mCustomizedTags: List<CustomizedHobbyEntity> = ArrayList()

    /**
     * The stub is inflated only on first access. Inflating a ViewStub a second time throws, which
     * the lazy delegate prevents.
     */
    private val photoLoading: View by lazy {
        bind<ViewStub>(R.id.photo_loading).value.inflate()
    }
    private val photoLoadError: View by lazy {
        bind<ViewStub>(R.id.photo_load_error).value.inflate()
    }

    private val hideView by bind<View>(R.id.hide_view)
    private val tvAbnormalStateDescribe by bind<TextView>(R.id.tv_abnormal_state_describe)
    private val btnAbnormalStateGoSearch by bind<TextView>(R.id.btn_abnormal_state_go_search)
    private val tvAbnormalStateBlock by bind<TextView>(R.id.tv_abnormal_state_block)
    private val tvAbnormalStateReport by bind<TextView>(R.id.tv_abnormal_state_report)

    private var showGoSearch = true
    private var pageType: String? = "Normal"
    private var jumpToAlbum = -1
    private var helpString = ""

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
     * The adapter keeps the userEntity and isPreview values it had on first access, so later
     * reassignment of these fields does not reach it.
     */
    private val userPhotoAdapter by lazy {
        UserProfilePhotosAdapter(
            this,
            isPreview,
            userEntity,
            { shareMyPrivateAlbum(false) },
            {},
            { photo: PhotoEntity ->
                jumpToAlbum = userEntity?.privateAlbum?.indexOf(photo) ?: -1
            },
            { unblock() }
        )
    }
    private val userAdapter by lazy {
        val userAdapter = UserProfileAdapter(
            fragment = this,
            pageFrom = pageFrom,
            onUnHideClick = { unHide() },
            onCustomizedTagsLoaded = { tags: List<CustomizedHobbyEntity> ->
                mCustomizedTags = tags
            },
            onHelpClick = { text: String, _: Boolean ->
                helpString = text
            },
            onAlbumClick = { _: Int, position: Int ->
                jumpToAlbum = position
            },
            isPreview = isPreview,
            onMoreClick = { blockOrReportUser() }
        )
        if (isGuest) {
            // Guests only count taps; the count is observed elsewhere
            userAdapter.setOnItemChildClickListener { _, _, _ ->
                val clickAction = wanderAroundViewModel.clickAction
                // A null count is treated as 0, so the first tap sets it to 1.
                clickAction.value = (clickAction.value ?: 0) + 1
            }
        }
        userAdapter
    }

    private val pagerSnapHelper = PagerSnapHelper()
    private val lifecycleHandler by lazy {
        LifecycleHandler(this)
    }

    private val timeCountDownTimer by lazy {
        // This is a one-day timer ticking every second, up to 86,400 ticks. Each tick checks
        // attachment, so it stops within a second after the fragment is detached.
        object : CountDownTimer(TimeUnit.DAYS.toMillis(1), 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                if (!isAdded) {
                    cancel()
                }
            }

            override fun onFinish() {
            }
        }
    }

    private val wsSocketListener: WsStatusListener = object : WsStatusListener() {
        override fun onOpen(response: Response) {
            super.onOpen(response)
        }

        override fun <T> onMessage(message: String, data: T) {
            // Every notification is logged. Only the MANDATORY_VERIFY category opens the verify
            // dialog.
            if (data is CommonMessageResponseEntity) {
                if (data.type == MessageTypeEnum.NOTIFICATION.value) {
                    AnalysisHelper.logEvent("WS_NOTIFICATION")
                    if (NotificationCategoryEnum.MANDATORY_VERIFY.value == data.category) {
                        showForceVerifyDialog()
                    }
                }
            }
        }

        private fun showForceVerifyDialog() {
            // Socket callbacks can arrive after detach. When detached, nothing happens, not even
            // the flag update.
            if (!isAdded) {
                return
            }
            // The flag is set before the dialog is shown, so it holds even when there is no
            // activity to show it in.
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

    private val shareMyPrivateAlbum: (Boolean) -> Unit = share@{ isShared ->
        fun unShare() {
            ApiService.api.actionPrivateAlbum(userEntity?.userId.toString(), "notshare")
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, { jumpToAlbum = -1 }, {}))
        }

        // A blocked user is unblocked first, and nothing else in this action runs.
        if (userEntity?.isBlocked() == true) {
            unblock()
            return@share
        }
        // If the user has no access and is hidden by the current user, this un-hides instead of
        // sharing.
        if (userEntity?.canAccessMyPrivate() == false && userEntity != null) {
            if (UserManager.getInstance().user?.isHideProfileForUser(userEntity!!) == true) {
                unHide()
                return@share
            }
        }
        if (userEntity?.canAccessMyPrivate() == true) {
            // An already shared album needs confirmation before it is unshared. Otherwise it is
            // unshared at once.
            if (isShared) {
                CustomAlertDialog(
                    requireContext(),
                    content = string(com.ralrofen.common.R.string.unshare_private_photo_tips),
                    confirmText = string(com.ralrofen.common.R.string.label_YES),
                    cancelText = string(com.ralrofen.common.R.string.label_cancel),
                    contentColor = com.ralrofen.common.R.color.color_666666,
                    confirmColor = com.ralrofen.common.R.color.text_theme,
                    confirmCallback = { unShare() }
                ).show()
            } else {
                unShare()
            }
        } else {
            if (userEntity?.isBlocked() == true) {
                unblock()
                return@share
            }
            // The jump target is set only after verification passes.
            needVerify(context) {
                jumpToAlbum = firstIndexOfPrivate
            }
        }
    }

    private val blockOrReportUser: () -> Unit = {
        val builder = MoreDialog.Builder(requireContext())
        val isAbnormal = userEntity?.isBlockedMe() == true ||
                userEntity?.isBlocked() == true ||
                userEntity?.isHideProfile() == true
        val isGold = UserManager.getInstance().user?.isGold() ?: false
        val itemHideFromSearch = MoreDialog.Item(
            com.ralrofen.common.R.drawable.icon_hide_from_search,
            if (userEntity?.isHideFromSearch() == true) {
                string(com.ralrofen.common.R.string.un_hide_from_search)
            } else {
                string(com.ralrofen.common.R.string.hide_from_search)
            },
            !isGold
        )
        val itemBlock = MoreDialog.Item(
            com.ralrofen.common.R.drawable.ic_block,
            if (userEntity?.isBlocked() == true) {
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
            { shareMyPrivateAlbum(false) }
        )
        if (hasPrivatePhoto &&
            userEntity?.isBlockedMe() != true &&
            userEntity?.isHideProfile() != true &&
            userEntity?.canAccessMyPrivate() == false
        ) {
            builder.addItem(itemSharePrivatePhoto)
        }
        if (!isAbnormal) {
            builder.addItem(Pair(itemHideFromSearch, { unHide() }))
        }
        builder.addReportItem { jumpToAlbum = -1 }
            .addItem(Pair(itemBlock, {
                // This item acts only when the user is already blocked. Otherwise the tap does
                // nothing here.
                if (userEntity?.isBlocked() == true) {
                    unblock()
                }
            }))
            .cancelButton()
            .build()
            .show()
    }

}
