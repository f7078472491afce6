package com.ralrofen.profile.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.FirstIdeaLikeChangeEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.common.viewmodel.WanderAroundUserProfileViewModel
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.adapter.UserProfileAdapter
import com.ralrofen.profile.adapter.UserProfilePhotosAdapter

import ok.WsManager
import ok.listener.WsStatusListener

class ProfileFragment : BaseFragment() {
    /* 是否是自己的页面 */
    private var isPreview = false

    var userId: String? = null//点击进来的用户ID
    var userEntity: UserEntity? = null//页面数据
    private var listUserEntity: ListUserEntity? = null//列表数据
    private var pageFrom: String? = null
    private var requestProfileSuccess = false

    private val userModel by request<UserProfileViewModel>()
    private val wanderAroundViewModel by request<WanderAroundUserProfileViewModel>()
    private val loadingView by id<DataLoadingView>(com.ralrofen.profile.R.id.loadingView)
    private val infoRecycler by id<RecyclerView>(com.ralrofen.profile.R.id.infoRecycler)
    private val photoRecycler by id<RecyclerView>(com.ralrofen.profile.R.id.photoRecycler)
    private val tagOnline by id<View>(com.ralrofen.profile.R.id.tag_online)
    private val tvOnline by id<TextView>(com.ralrofen.profile.R.id.tv_online)
    private val photoNum by id<TextView>(com.ralrofen.profile.R.id.photo_nums)
    private val ivPrivateLock by id<ImageView>(com.ralrofen.profile.R.id.iv_private_lock)
    private val csMatchedExpired by id<ConstraintLayout>(com.ralrofen.profile.R.id.cs_matched_expired)
    private val btnRematch by id<Button>(com.ralrofen.profile.R.id.btn_rematch)
    internal val ivWink by id<LottieAnimationView>(com.ralrofen.profile.R.id.iv_wink)
    internal val imgMsg by id<ImageView>(com.ralrofen.profile.R.id.img_msg)
    internal val ivLike by id<ImageView>(com.ralrofen.profile.R.id.iv_like)
    private val tvIceBreakMsg by id<TextView>(com.ralrofen.profile.R.id.tv_icebreak_msg)
    private val tvSendMsg by id<TextView>(com.ralrofen.profile.R.id.tv_send_msg)
    private val llIceBreak by id<LinearLayout>(com.ralrofen.profile.R.id.ll_icebreak)
    private val unlockLyt by id<View>(com.ralrofen.profile.R.id.unlock_lyt)
    private val bottomUnblock by id<Button>(com.ralrofen.profile.R.id.bottom_unblock)
    private val profileIvLike by id<ImageView>(com.ralrofen.profile.R.id.iv_Like)
    private val profileTvLike by id<TextView>(com.ralrofen.profile.R.id.tv_Like)
    private val likeView by id<LinearLayout>(com.ralrofen.profile.R.id.Like_view)
    private val llPhotoMum by id<LinearLayout>(com.ralrofen.profile.R.id.ll_PhotoNum)
    private val ivBottomBg by id<ImageView>(com.ralrofen.profile.R.id.iv_bottom_bg)

    private val photoLoading by id<View>(com.ralrofen.profile.R.id.photo_loading)
    internal val photoLoadError by id<View>(com.ralrofen.profile.R.id.load_error_tips)

    private val hideView by id<View>(com.ralrofen.profile.R.id.hide_view)

    private val tvAbnormalStateDescribe by id<TextView>(com.ralrofen.profile.R.id.tv_abnormal_state_describe)
    private val btnAbnormalStateGoSearch by id<Button>(com.ralrofen.profile.R.id.btn_abnormal_state_go_search)
    private val tvAbnormalStateBlock by id<TextView>(com.ralrofen.profile.R.id.tv_abnormal_state_block)
    private val tvAbnormalStateReport by id<TextView>(com.ralrofen.profile.R.id.tv_abnormal_state_report)

    private var showGoSearch = false

    /**
     * -1 means no album was requested.
     */
    private var jumpToAlbum = -1

    /**
     * Evaluated once, on first access; later changes to the logged-in user are not picked up.
     */
    private val isGuest by lazy {
        UserManager.getInstance().getUser()?.isGuest ?: false
    }

    private val registerIn1Day by lazy {
        UserManager.getInstance().getUser()?.getRegisterIn1Day() == true
    }

    private val userPhotoAdapter by lazy {
        UserProfilePhotosAdapter(::jumpToNext, ::checkUnblock)
    }

    internal val userAdapter by lazy {
        UserProfileAdapter(::clickAlbum) { view, url, isVideo ->
            jumpToNext(view, url, isVideo)
        }
    }

    private val wsSocketListener: WsStatusListener

    private val blockOrReportUser: () -> Unit

    override fun getLayoutResId(): Int {
        return com.ralrofen.profile.R.layout.fragment_user_profile
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        EventBusHelper.register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Reload the current user on every resume so changes made on other screens appear on one's
        // own profile.
        if (this.isPreview) {
            userEntity = UserManager.getInstance().getUser()
            setData()
        }
    }

    override fun onPause() {
        // Audio stops whenever the page leaves the foreground, including the Spotify track in the
        // adapter.
        MusicPlayerHelper.getInstance().stopAudio()
        userAdapter.stopSpotifyMusic()
        super.onPause()
    }

    override fun onDestroyView() {
        // Paired with the register call in onCreateView, so a recreated view never registers
        // twice.
        EventBusHelper.unregister(this)
        // The default socket manager can be null, so the listener is removed only when one exists.
        if(null != WsManager.getDefault()){
            WsManager.getDefault().removeListener(wsSocketListener);
        }
        MusicPlayerHelper.getInstance().release()
        ivWink.removeAllAnimatorListeners()
        timeCountDownTimer.cancel()
        super.onDestroyView()
    }

    private fun updateTypeConfig() {
        val typeConfig = TypeConfig.getInstance()
        // The type config is fetched again only when the premium wink value is still empty.
        if (typeConfig.getPremiumWink().isEmpty()) {
            typeConfig.updateTypeConfig()
        }
    }

    override fun initView(root: View) {
        updateTypeConfig()
        val data = userModel.getUserInfo().value
        // A null value from the view model means no other user was passed in, so the page is
        // treated as the current user's own profile.
        isPreview = data == null || data.first == UserManager.getInstance().getUser()?.getUserId()
        // Bundle.getBoolean yields false for a missing key, so the default of true applies only
        // when there are no arguments.
        showGoSearch = arguments?.getBoolean("showGoSearch") ?: true
        jumpToAlbum = arguments?.getInt("jumpToAlbum") ?: -1
        bindActionClick()
        initRecycler()
        initCheckWebSocketConnect()
        jumpToPhotoAlbum()
        userModel.getUserInfo().observe(this, {
            // State is reset only when the user id changes. A repeated emission for the same id
            // keeps the loaded entity and the success flag, and setUserInfo still runs.
            if (userId != it.first) {
                userEntity = null
                requestProfileSuccess = false
                userId = it.first
                listUserEntity = it.second
            }
            setUserInfo()
        })
        userModel.getOpenFrom().observe(this, {
            pageFrom = it
            userAdapter.setPageFrom(pageFrom.toString())
        })
        userModel.getMoreClick().observe(this, {
            // More-menu clicks are ignored until a profile entity is loaded.
            if (userEntity == null) return@observe
            blockOrReportUser()
        })
        userModel.getJumpToAlbum().observe(this, {
            jumpToAlbum = it
        })
        if (arguments?.getBoolean("showRateUs") == true) {
            showRateUsDialog("key_is_show_rate_in_like_me")
        }
    }

    private fun jumpToPhotoAlbum() {
        val peekUser = userEntity
        // 默认进入主相册
        var finalType = 1
        // Priority is main (1), then private (2), then luxury (9), then pet (12). Luxury and pet
        // also need their resource flags. With no entity loaded yet, the type stays 1.
        if (peekUser == null || peekUser.getPhotos().isNotEmpty()) {
            // 主相册只要有数据总是进入主相册
        } else if (peekUser.hasPrivatePhoto()) {
            finalType = 2
        } else if (peekUser.getLuxuryAlbum().isNotEmpty() && requireContext().resources.getBoolean(com.ralrofen.common.R.bool.is_show_luxury_photo)) {
            finalType = 9
        } else if (peekUser.getPetAlbum().isNotEmpty() && requireContext().resources.getBoolean(com.ralrofen.common.R.bool.is_show_pet_photo)) {
            finalType = 12
        }
        // An explicit album request overrides the default choice. A request for the private album
        // (2) is honoured only when getPrivateAlbumStatus() is 1; otherwise the default type is
        // kept.
        if (jumpToAlbum != -1) {
            finalType = if (jumpToAlbum == 2) {
                if (userEntity?.getPrivateAlbumStatus() == 1) {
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
        // Posted so the section switch runs after the current layout pass, once the adapter has
        // been bound.
        infoRecycler.post {
            showPhotoSection(finalType)
        }
    }

    @Suppress("SameParameterValue")
    private fun showPhotoSection(type: Int) {
        // Each branch checks its album again, so the adapter is never switched to an empty or
        // disabled section.
        when (type) {
            1 -> {
                val peekUser = userEntity
                val photoAlbum = peekUser?.getPhotos()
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
                val luxuryAlbum = peekUser?.getLuxuryAlbum()
                val hasLuxuryAlbum = peekUser != null && luxuryAlbum != null && luxuryAlbum.isNotEmpty()
                if (hasLuxuryAlbum && requireContext().resources.getBoolean(com.ralrofen.common.R.bool.is_show_luxury_photo)) {
                    userAdapter.updateProfilePhotoSection(9)
                }
            }
            12 -> {
                val peekUser = userEntity
                val albums = peekUser?.getPetAlbum()
                val hasPetAlbum = peekUser != null && albums != null && albums.isNotEmpty()
                if (hasPetAlbum && requireContext().resources.getBoolean(com.ralrofen.common.R.bool.is_show_pet_photo)) {
                    userAdapter.updateProfilePhotoSection(12)
                }
            }
        }
    }

    internal fun likePerfectRequest(id: String?, perfectStatus: Boolean) {
        // The sent status is the inverse of the flag: true sends "0", false sends "1". The same
        // inverted value goes into the event.
        val status = if (perfectStatus) {
            0
        } else {
            1
        }
        val param = mapOf(
                "firstDate[id]" to id,
                "firstDate[status]" to status.toString()
        )
        // A blocked user goes through the unblock flow instead, and no like request is sent.
        if (userEntity?.isBlocked == true) {
            unblock()
            return
        }
        ApiService.getApi().perfectDateLike(param).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(this, {
            // The adapter and listeners are updated only on a successful result. The event also
            // needs a non-null userId.
            if (it.result) {
                userAdapter.updateFirstIdea(perfectStatus)
                userId?.also {
                    EventBusHelper.post(FirstIdeaLikeChangeEvent(it, status))
                }
            }
        }, { }, { }))
    }

    private fun setUserInfo(cacheEntity: PhotoEntity? = null) {
        // Scroll back and clear the photo list so the previous user's content is not shown while
        // the new profile loads.
        infoRecycler.scrollToPosition(0)
        userPhotoAdapter.setList(null)
        isPreview = userId == UserManager.getInstance().getUser()?.getUserId()
        userEntity = if (isPreview) {
            UserManager.getInstance().getUser()
        } else {
            if (listUserEntity != null) {
                // A JSON round trip copies the list entity into a UserEntity through matching
                // field names, so it can be shown before the full profile arrives.
                JsonUtil.fromJson(JsonUtil.toJson(listUserEntity), UserEntity::class.java)
            } else {
                null
            }
        }
        requestProfile(entity = cacheEntity)
        setIceBreakText("")
    }

}
