/*
 * Shows, as a paged list, the users who liked the current user, and gates what a viewer can open
 * by gold status, coin balance and the special-offer state. initView takes a snapshot of gold and
 * profile-completion state, and onResume compares that snapshot with the live values to decide
 * whether the header, button and rows need redrawing. createRequest and onSuccess limit non-gold
 * users to ten rows and send them to payment screens once they ask for more. EventBus events for
 * payments, expiry, coin use and user-state changes update rows and the new-like badge count. The
 * subscription is registered in initView and removed in onDestroy. Row taps pass through a
 * gold/coin/offer decision tree and end in showOptimizeProduct, which counts distinct profiles
 * opened per day and may show a rating dialog in place of the profile.
 */
package com.ralrofen.contact.ui.like

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.dialog.RateTheProductDialog
import com.ralrofen.common.event.LikeUserCoinsEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.SpecialOfferManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.LottieNameUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.contact.R
import com.ralrofen.contact.common.MultiTemplateAdapter
import com.ralrofen.contact.sort.ContactSortManager
import com.ralrofen.contact.sort.ContactsSortInterface
import com.ralrofen.contact.ui.TabContactFragment
import com.ralrofen.contact.ui.like.adapter.ContactLikeMeAdapter
import com.ralrofen.contact.ui.like.viewmodel.TabIndexChangedViewModel
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.otherwise
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.yes
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements ContactsSortInterface, so a sort change chosen elsewhere reaches this list through
 * updateSort.
 */
class ContactLikeMeFragment : BaseListFragment<ListUserEntity>(), ContactsSortInterface {

    /**
     * 判断当前用户是否是 gold 挡板， 判断用户的 gold 状态是否发生了改变
     */
    private var isGold = false

    /**
     * 用于标识当前加载数据是否是失败。
     */
    private var isLoadingFail = false

    /**
     * 判断用户是否完成资料设置
     */
    private var isProfileComplete = false

    /**
     * 点 want to delete 的提示 dlg
     */
    private var removeDlg: CustomAlertDialog? = null

    /**
     * Starts hidden in initView, and onRequestFinish shows it only for non-gold users once rows
     * exist.
     */
    private val btnWhoLikedMe: Button by bind(R.id.btn_who_like_me)

    /**
     * Created by initTvHeader when the adapter is built. It is nullable because it does not exist
     * before createAdapter runs, and onSuccess adds it again as a header when the adapter has
     * none.
     */
    private var tvHeader: TextView? = null

    private val indexChangedViewModel: TabIndexChangedViewModel by activityViewModels()

    var openFrom: String? = null

    var viewProfileCount = 0

    /**
     * Starts from the value held by ContactSortManager and is replaced by updateSort.
     * createRequest passes it only for later pages of non-gold users who can use coins; every
     * other request asks for "time".
     */
    private var sortCondition = ContactSortManager.getInstance().contactLikeEntity.value

    override fun getLayoutResId() = R.layout.contact_like_me_fragment

    /**
     * The gold and profile-completion snapshots are taken before super.initView, and they become
     * the baseline that onResume compares with the live user state.
     */
    override fun initView(root: View) {
        isGold = UserManager.getInstance().user?.isGold == true
        isProfileComplete = UserManager.getInstance().profileComplete()
        super.initView(root)
        // Registered against the fragment's lifetime, not the view's; the matching unregister is
        // in onDestroy.
        EventBusHelper.register(this)
        btnWhoLikedMe.visibility = View.GONE
        // Gold users get a refresh. For others, the button's current label decides the target: the
        // special-offer label (set by the observer below) opens the offer purchase page, and any
        // other label goes to the payment page.
        btnWhoLikedMe.click {
            if (UserManager.getInstance().user?.isGold == true) {
                srlContent.autoRefresh()
            } else {
                if (btnWhoLikedMe.text == string(R.string.special_one_offer)) {
                    "/payment/BuySpecialOffActivity".go()
                } else {
                    goToPayment("Likes_Me_Button")
                }
            }
        }

        // Acts only when an offer exists, the user is explicitly non-gold (a null user is skipped
        // because null is not false) and specialOffer is true. The button label then follows
        // canBuy.
        SpecialOfferManager.getInstance().specialOffLiveData.observe(viewLifecycleOwner, {
            if (it != null && UserManager.getInstance().user?.isGold == false && it.specialOffer) {
                updateHeader()
                adapter.notifyDataSetChanged()
                if (it.canBuy) {
                    btnWhoLikedMe.text = string(R.string.special_one_offer)
                } else {
                    btnWhoLikedMe.text = string(R.string.see_who_liked_me)
                }
            }
        })
        // Used for the like analytics in likeUser; onResume reads the same argument directly
        // instead of this field.
        openFrom = arguments?.getString("OPEN_FROM")
    }

    /**
     * Picks the payment banner from the liked-me badge count. For example, 5 or more gives the
     * FAV_ALL banner, while 4, or a missing badge that counts as 0, gives ADMIRERS.
     */
    private fun goToPayment(openFrom: String) {
        val likedMe = BadgeManager.getInstance().badgeLiveData.value?.likedMe ?: 0
        if (likedMe >= 5) {
            goUpgrade("PAYMENT_BANNER_INDEX_FAV_ALL", openFrom = openFrom)
        } else {
            goUpgrade("PAYMENT_BANNER_INDEX_ADMIRERS", openFrom = openFrom)
        }
    }

    /**
     * Redraws only when gold or profile-completion state differs from the stored snapshot. With a
     * null user, null never equals the stored Boolean, so this branch runs on every resume.
     */
    override fun onResume() {
        super.onResume()
        //状态有变化 需要更新整个界面
        if (UserManager.getInstance().user?.isGold != isGold || isProfileComplete != UserManager.getInstance().profileComplete()) {
            isGold = UserManager.getInstance().user?.isGold == true
            isProfileComplete = UserManager.getInstance().profileComplete()
            // Reattaches the current emptyView without rebuilding it; only createEmptyView changes
            // its texts.
            adapter.setEmptyView(emptyView)
            if (isGold) {
                btnWhoLikedMe.gone()
            } else {
                btnWhoLikedMe.visible()
            }
            if (adapter.itemCount > 0) {
                adapter.notifyDataSetChanged()
            }
        }
        // Logs a page view only for the two known sources; any other or missing OPEN_FROM logs
        // nothing.
        when (arguments?.getString("OPEN_FROM")) {
            "OPEN_FROM_CONTACT" -> {
                AnalysisHelper.logEvent("Contacts_Likes_Me_Page_View")
            }
            "OPEN_FROM_SPARK" -> {
                AnalysisHelper.logEvent("Spark_Likes_Me_Page_View")
            }
        }
        updateHeader()
        setBarSortVisible(false)
        // Non-gold users keep the load-more footer, but with alpha 0 it cannot be seen, because
        // further pages are gated in createRequest.
        srlContent.refreshFooter?.view?.alpha = if (isGold) 1f else 0f

    }

    /**
     * Does nothing inside LikesActivity. Otherwise it forwards to a TabContactFragment parent.
     * requireParentFragment throws IllegalStateException when there is no parent, and that
     * exception is caught and printed.
     */
    private fun setBarSortVisible(vis: Boolean) {
        try {
            if (context is LikesActivity) {
                // 如果是 like activity 页面，就不 handle 当前操作。
            } else {
                val fragment = requireParentFragment()
                if (fragment is TabContactFragment) {
                    fragment.setBarSortVisible(vis)
                }
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Decrements the likedMeWithoutMatched badge and never goes below zero (3 becomes 2, 0 stays
     * 0), then clears that user's new mark in BadgeManager. The decrement happens whether or not
     * the user's row was new. With updateItem false, the caller must refresh the row itself.
     */
    fun deleteNewBadges(userId: String, updateItem: Boolean = true) {
        val likedMe = BadgeManager.getInstance().badgeLiveData.value?.likedMeWithoutMatched ?: 0
        val badgeValue = if (likedMe > 0) likedMe - 1 else likedMe
        BadgeManager.getInstance().changeValueBadges(badgeValue, "likedme")
        BadgeManager.getInstance().deleteNewBadges(this, "likedme", userId)
        if (!updateItem) return
        // Adapter positions count header views first, so a data index of 2 with one header is
        // adapter position 3.
        val offset = adapter.headerLayoutCount
        adapter.data.forEachIndexed { index, itemData ->
            if (itemData.userId == userId && itemData.isNew) {
                itemData.new = 0
                adapter.notifyItemChanged(offset + index, 0)
                // Because forEachIndexed is inline, this return leaves deleteNewBadges itself, so
                // only the first new row of that user is changed.
                return
            }
        }
    }

    /**
     * When scrolling stops (state 0 is idle), the first fully visible adapter position is
     * converted to a data index. If that row is new, its badge is cleared. Negative results, such
     * as a header or no visible item, are skipped.
     */
    override fun initListView() {
        rvList.setHasFixedSize(true)
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == 0) {
                    val position =
                        (rvList.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() - adapter.headerLayoutCount
                    val count = adapter.itemCount
                    if (position >= 0 && position < count - 1 && adapter.getItem(position).isNew) {
                        deleteNewBadges(adapter.getItem(position).userId, true)
                    }
                }
            }
        })
        // Uses the view lifecycle as owner. A tab change closes any open delete confirmation.
        indexChangedViewModel.indexChanged.observe(viewLifecycleOwner, {
            removeDlg?.let { efDialog ->
                if (efDialog.isShowing) {
                    efDialog.dismiss()
                }
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        // A successful payment may change gold status, so the header, button and rows or the empty
        // view are rebuilt.
        refreshUserState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Events with expired false are ignored.
        if (event.expired) {
            refreshUserState()
        }
    }

    /**
     * Inside adapter.run, the notify and empty-view calls go to the adapter, while dataList,
     * emptyView and createEmptyView resolve to the fragment. With rows present they are redrawn;
     * otherwise a fresh empty view is built from the current gold state.
     */
    private fun refreshUserState() {
        adapter.run {
            updateHeader()
            btnWhoLikedMe.gone()
            isGold = UserManager.getInstance().user?.isGold == true
            if (isGold) {
                btnWhoLikedMe.gone()
            } else {
                btnWhoLikedMe.visible()
            }
            if (dataList.size > 0) {
                notifyDataSetChanged()
            } else {
                removeEmptyView()
                emptyView = createEmptyView()
                setEmptyView(emptyView)
            }
        }
    }

    /**
     * Sets usedCoin on every row of that user, which makes a later tap on the row take the
     * unlocked path in the click handler. All rows are redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun likeUserCoinsEvent(event: LikeUserCoinsEvent) {
        dataList.forEach {
            if (it.userId == event.userId) {
                it.usedCoin = 1
            }
        }
        adapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // clear the new badge of a blocked or updated user in the list
        if (event.isBlocked == 1 && adapter.data.any { it.userId == event.userId }) {
            // The badge is cleared before super handles the event, and only when the user's row is
            // in the list; a blocked user takes this branch whatever updateNewStatus says.
            deleteNewBadges(event.userId, updateItem = true)
        } else if (event.updateNewStatus) {
            if (adapter.data.any { it.userId == event.userId }) {
                deleteNewBadges(event.userId, updateItem = true)
            }
        }
        // handle like user logic: labeled like me user -> like success
        super.onUpdateUserStateEvent(event)
        // After a like, the row's new flag is cleared and the row is redrawn at its data index
        // plus the header count. If no rows remain, the empty view is shown and the list reloads.
        if (event.isLiked == 1) {
            adapter.data.firstOrNull { it.userId == event.userId }?.let {
                it.new = 0
                adapter.notifyItemChanged(adapter.data.indexOf(it) + adapter.headerLayoutCount)
            }
            // 列表为空时显示空页面并重新加载
            if (adapter.data.isEmpty()) {
                adapter.setEmptyView(emptyView)
                srlContent.autoRefresh()
            }
        }
        // An unmatch changes which users belong in this list, so the whole list is reloaded from
        // the first page.
        if (event.removedMatch || event.chatUnMatch) {
            srlContent.autoRefresh()
        }
    }

    /**
     * One ContactLikeMeAdapter provider receives the like, chat and more-menu callbacks. The
     * header is created here so that it exists before the first page loads.
     */
    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> {
        val adapter = MultiTemplateAdapter()
        adapter.addItemProvider(ContactLikeMeAdapter(likeUser, toChat,
            { position ->
                showMoreDialog(position)
            }))
        initTvHeader()
        tvHeader?.let {
            adapter.addHeaderView(it)
        }
        adapter.setOnItemClickListener { _, view, position ->
            val item = this@ContactLikeMeFragment.adapter.getItem(position)

            // Calls deleteNewBadges with updateItem false because it redraws the tapped row
            // itself, with payload 0, before opening the profile.
            val goldAction = {
                if (item.isNew) {
                    deleteNewBadges(item.userId, false)
                    item.new = 0
                    adapter.notifyItemChanged(position + adapter.headerLayoutCount, 0)
                }
                showOptimizeProduct(item)
            }

            // Opens the upgrade page with the tapped user's gender and avatar, and does not open
            // the profile.
            val notGoldAction = {
                goUpgrade("PAYMENT_BANNER_INDEX_FAV_ALL", item.gender, item.avatar, openFrom = "Likes_Me_Card")
            }

            val showCoinDialog: () -> Unit = {
                userCoin(position)
            }

            val showSpecialOfferDialog = {
                userCoin(position, isSpecialOffer = true)
            }

            // A null user passes this check, because null is not false. Worked case: a non-gold
            // user with coin use allowed, 0 coins and a stored counter of 2 reaches
            // showCoinDialog, while the same user with a counter of 1 goes to the upgrade page.
            if (UserManager.getInstance().user?.isGold != false) {
                goldAction()
            } else {
                // Non-gold users with neither coin use nor an active special offer always go to
                // the upgrade page.
                if (UserManager.getInstance().user?.isCanUseCoins != true &&
                    SpecialOfferManager.getInstance().specialOffLiveData.value?.specialOffer != true
                ) {
                    notGoldAction()
                } else {
                    // A row already unlocked with a coin opens like a gold user's row.
                    if (item.usedCoin == 1) {
                        goldAction()
                    } else if (UserManager.getInstance().user?.isCanUseCoins == true) {
                        // Per-user counter.
                        val coinsPaid =
                            SharedPreferenceUtil.get("KEY_OPEN_PAYMENT_PAGE_WITH_COINS_COUNT" + UserManager.getInstance().user?.userId,
                                0)
                        if ((UserManager.getInstance().user?.coins ?: 0) > 0) {
                            // Rows whose userId is "-1" get no coin dialog, and the tap then does
                            // nothing.
                            if (item.userId != "-1") showCoinDialog()
                        } else if (coinsPaid >= 2) {
                            if (item.userId != "-1") showCoinDialog()
                        } else {
                            notGoldAction()
                        }
                    } else {
                        // Reached only when coin use is off but a special offer is active. Offer
                        // coins above 0 spend one through userCoin; otherwise the user is sent to
                        // the offer purchase page when canBuy is true, or to the upgrade page when
                        // it is not.
                        if ((SpecialOfferManager.getInstance().specialOffLiveData.value?.coins
                                ?: 0) > 0
                        ) {
                            showSpecialOfferDialog()
                        } else {
                            if (SpecialOfferManager.getInstance().specialOffLiveData.value?.canBuy == true) {
                                "/payment/BuySpecialOffActivity".go()
                            } else {
                                notGoldAction()
                            }
                        }
                    }
                }
            }

            // The analytics type follows a fixed priority: online beats verified, and verified
            // beats premium; a row with none of these logs an empty string.
            val analysisValue = when {
                adapter.data[position].isOnline -> {
                    "Online"
                }
                adapter.data[position].isVerified -> {
                    "Verified"
                }
                adapter.data[position].isGold -> {
                    "Premium"
                }
                else -> {
                    ""
                }
            }
            AnalysisHelper.logEvent("Contacts_Likes_me_Card_Touch", mapOf("type" to analysisValue))
        }
        return adapter
    }

    /**
     * The menu offers Rematch only for an expired match, then either Pin or Unpin depending on
     * whether topTime is 0, then Delete and Cancel. Each action reads adapter.data[position] when
     * it is tapped, not when the menu is built.
     */
    private fun showMoreDialog(position: Int) {
        val moreDialog = MoreDialog.Builder(requireActivity())
            .run {
                if (adapter.data[position].matchedExpired()) {
                    addItem(MoreDialog.Item(com.ralrofen.common.R.drawable.ic_delete, string(com.ralrofen.common.R.string.rematch_upper)) to {
                        this@ContactLikeMeFragment.context.needVerify {
                            actionRematch(adapter.data[position], position)
                        }
                    })
                }
                if (adapter.data[position].topTime == 0L) {
                    addItem(MoreDialog.Item(com.ralrofen.common.R.drawable.ic_delete, string(com.ralrofen.common.R.string.label_pin_to_top)) to {
                        profilePinToTop(adapter.data[position].userId)
                    })
                } else {
                    addItem(MoreDialog.Item(com.ralrofen.common.R.drawable.ic_delete, string(com.ralrofen.common.R.string.label_unpin_title)) to {
                        profileUnPinToTop(adapter.data[position].userId)
                    })
                }
                addItem(MoreDialog.Item(com.ralrofen.common.R.drawable.ic_delete, string(com.ralrofen.common.R.string.delete_upper)) to {
                    showDeleteConfirmDialog(position)
                })
                cancelButton().build()
            }
        // Hides the soft keyboard before the menu appears.
        hiddenInputMethod()
        if (moreDialog.isShowing) return
        moreDialog.show()
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric id before any request is
     * made. On success the whole list is reloaded so that the pinned order comes from the server.
     */
    private fun profilePinToTop(
        profId: String,
    ) {
        ApiService.api.likeMeUserPinToTop(Integer.parseInt(profId))
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(null, { srlContent.autoRefresh() }, { }))
    }

    /**
     * Mirrors profilePinToTop, with the same parse rule and the same reload on success.
     */
    private fun profileUnPinToTop(
        profId: String,
    ) {
        ApiService.api.likeMeUserUnPinToTop(Integer.parseInt(profId))
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(null, { srlContent.autoRefresh() }, { }))
    }

    /**
     * Kept in removeDlg so that a tab change can dismiss it. The row position is captured when the
     * dialog is built. On confirm, the row is removed only after the server delete succeeds, and
     * the badge update skips the row because it is already gone.
     */
    private fun showDeleteConfirmDialog(position: Int) {
        removeDlg = CustomAlertDialog(
            requireContext(),
            content = string(com.ralrofen.common.R.string.contact_want_to_remove_it),
            leftText = getString(com.ralrofen.common.R.string.label_cancel),
            leftBtnColor = com.ralrofen.common.R.color.text_theme,
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightBtnColor = com.ralrofen.common.R.color.color_999999,
            leftAction = {
                Flog.d("DataSize:${adapter.data.size}")
            },
            rightAction = {
                val item = adapter.getItem(position)
                deleteLikeMeUser(item.userId) {
                    adapter.removeAt(position)
                    deleteNewBadges(item.userId, false)
                }
            }
        )
        removeDlg?.show()
    }

    /**
     * Blocked users get only a toast. Otherwise the like may wait for an unhide and a confirm
     * dialog. The analytics event is logged as soon as the flow starts, whether or not the like
     * later succeeds.
     */
    private val likeUser: (ListUserEntity) -> Unit = { user ->
        if (user.isBlockedMe) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.the_user_is_not_available_recently))
        } else {
            // 自己处于隐身状态时，需要先 unhide 才能 like。
            if (UserHelper.likeActionNeedUnHide(user)) {
                CustomAlertDialog.getDealBySelfHiddenProfileDialog(requireContext(), rightFun = {
                    unHide {
                        toLike(user.userId) {
                            deleteNewBadges(user.userId)
                        }
                    }
                }).show()
            } else {
                toLike(user.userId) {
                    // 本地更新 user Item
                    deleteNewBadges(user.userId)
                }
            }
            when (openFrom) {
                "OPEN_FROM_CONTACT" -> {
                    AnalysisHelper.logEvent("Contacts_Likes_Me_Like")
                }
                "OPEN_FROM_SPARK" -> {
                    AnalysisHelper.logEvent("Spark_Likes_Me_Like")
                }
            }
        }
    }


    /**
     * The !! throws when no user is loaded. A positive hiddenGender selects "hidden_gender",
     * otherwise "hidden_all", and 0L is sent for it. Loading is shown by hand, the action runs on
     * success, and loading is dismissed in the last callback.
     */
    val unHide: (() -> Unit) -> Unit = { action ->
        val mask = UserManager.getInstance().user!!.hiddenGender
        val profileTabs = if (mask > 0) "hidden_gender" else "hidden_all"
        showLoading()
        ApiService.api.setProfilePrivacy(profileTabs, 0L)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                { action() },
                { dismissLoading() }
            ))
    }

    /**
     * Opens chat with only the userId, after ruling out users who blocked the viewer and users
     * with a hidden profile.
     */
    private val toChat: (ListUserEntity) -> Unit = { userEntity ->
        if (userEntity.isBlockedMe) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.the_user_is_not_available_recently))
        } else {
            if (userEntity.isHideProfile) {
                ToastUtils.textToast(string(com.ralrofen.common.R.string.this_user_is_hidden))
            } else {
                "/message/messageChat".go(param = {
                    withString("userId", userEntity.userId)
                })
            }
        }
    }

    /**
     * onSuccess runs only when the request succeeds; the other callbacks do nothing.
     */
    private val deleteLikeMeUser = fun(profId: String, onSuccess: () -> Unit) {
        ApiService.api.deleteLikedMeUser(profId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(
                this,
                { onSuccess() },
                { },
                { }
            ))
    }

    /**
     * The header's click opens the upgrade page only for non-gold users, and the header is visible
     * only when isGold is true.
     */
    private fun initTvHeader() {
        tvHeader = UIHelper.inflate<TextView>(activity, R.layout.header_upgrade_about_you)
        tvHeader?.click {
            if (!isGold) {
                goUpgrade("PAYMENT_BANNER_INDEX_FAV_ALL", openFrom = "Likes_Me_Card")
            }
        }
        tvHeader?.visible(isGold)
    }

    /**
     * Gold users see the interaction tips. Non-gold users see the special-offer text only when
     * specialOffer and canBuy are both true, and the premium text otherwise. The header is shown
     * only for gold users.
     */
    private fun updateHeader() {
        val headerText = if (isGold) {
            R.string.contact_like_me_interact_tips
        } else {
            if (SpecialOfferManager.getInstance().specialOffLiveData.value?.specialOffer == true
                && SpecialOfferManager.getInstance().specialOffLiveData.value?.canBuy == true
            )
                R.string.string_special_offer_liked_you_upper else R.string.string_premium_liked_you_upper
        }
        tvHeader?.text = string(headerText)
        tvHeader?.visible(isGold)
    }

    /**
     * Re-reads gold status but uses the stored isProfileComplete. Gold status and profile
     * completeness give four message variants. The dark button opens search for gold users and the
     * upgrade page for others, and the white complete-profile button shows only while the profile
     * is incomplete.
     */
    override fun createEmptyView(): View {
        isGold = UserManager.getInstance().user?.isGold == true
        val emptyView = UIHelper.inflate<View>(context,
                R.layout.layout_match_empty_view)
        // A clickable view consumes touches, so taps on the top area do not fall through to views
        // beneath it.
        emptyView.findViewById<View>(R.id.ll_top).isClickable = true
        emptyView.findViewById<TextView>(R.id.tv_empty_view_title).setText(R.string.see_who_liked_me)
        emptyView.findViewById<LottieAnimationView>(R.id.ivEmpty).setAnimation(LottieNameUtils.EMPTY_LIKE)
        val tvEmptyViewMessage = emptyView.findViewById<TextView>(R.id.tv_empty_view_message)
        val tvBlack = emptyView.findViewById<TextView>(R.id.tv_black)
        val tvWhite = emptyView.findViewById<TextView>(R.id.tv_white)

        when {
            isGold -> {
                when {
                    isProfileComplete -> {
                        tvEmptyViewMessage.setText(R.string.empty_label_like_me_gold_complete_profile_tip)
                    }
                    else -> {
                        tvEmptyViewMessage.setText(R.string.empty_label_like_me_gold_incomplete_profile_tip)
                    }
                }
                tvBlack.setText(R.string.search_upper)
                tvBlack.textSize = 12f
                tvBlack.setTextColor(emptyView.color(com.ralrofen.common.R.color.text_theme))
                tvBlack.click {
                    "/search/SearchActivity".go()
                }
            }
            else -> {
                when {
                    isProfileComplete -> {
                        tvEmptyViewMessage.setText(R.string.empty_label_like_me_not_gold_complete_profile_tip)
                    }
                    else -> {
                        tvEmptyViewMessage.setText(R.string.empty_label_like_me_not_gold_incomplete_profile_tip)
                    }
                }
                tvBlack.setText(R.string.upgrade_upper)
                tvBlack.setTextColor(emptyView.color(com.ralrofen.common.R.color.text_theme))
                tvBlack.click {
                    goUpgrade("PAYMENT_BANNER_INDEX_ADMIRERS", openFrom = "Likes_Me")
                }
            }
        }
        tvWhite.setText(R.string.complete_profile)
        tvWhite.isVisible = !isProfileComplete
        // 点击进入填写资料页
        tvWhite.click {
            "/user/CompleteProfileActivity".go()
        }
        return emptyView
    }

    /**
     * Spends a coin on the row's user. On success the row is marked with usedCoin, all rows are
     * redrawn and the profile opens through showOptimizeProduct. Loading is shown directly,
     * through withLoading and dismissed in the final callback.
     */
    fun userCoin(position: Int, isSpecialOffer: Boolean = false) {
        val item = adapter.getItem(position)
        showLoading()
        ApiService.api.userCoins(item.userId, 2)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(
                this,
                {
                    item.usedCoin = 1
                    adapter.notifyDataSetChanged()
                    showOptimizeProduct(item)
                },
                { },
                { dismissLoading() }
            ))
    }

    /**
     * Counts distinct profiles opened since the stored day started. Example: the first call ever
     * stores the current time, adds the id and opens the profile. After 10 distinct ids on the
     * same day, the next tap shows the rating dialog instead of the profile if the user has never
     * ignored it and never submitted. If the user ignored it once, the dialog shows only when the
     * feedback time is at least a week old. A missing feedback time defaults to now, so that check
     * fails.
     */
    fun showOptimizeProduct(listUserEntity: ListUserEntity) {
        val ignoreCount = SharedPreferenceUtil.get("KEY_CLICK_IGNORE_COUNT", 0)
        val clickSubmit = SharedPreferenceUtil.get("KEY_CLICK_SUBMIT", false)
        val showFeedbackTime = SharedPreferenceUtil.get("KEY_SHOW_COMMENT_FEEDBACK_TIME", System.currentTimeMillis())
        var clickProfileTime = SharedPreferenceUtil.get("KEY_CLICK_PROFILE_TIME", 0L)
        val clickProfileList = SharedPreferenceUtil.get("KEY_CLICK_PROFILE_LIST", "")
        var clickProfile = mutableListOf<String>()
        if (clickProfileList.isNotBlank()) {
            // The stored JSON is parsed back into the mutable list of user ids; a blank value
            // leaves the list empty.
            clickProfile = JsonUtil.fromJson(clickProfileList, clickProfile.javaClass)
        }
        if (clickProfileTime == 0L) {
            clickProfileTime = System.currentTimeMillis()
            SharedPreferenceUtil.put("KEY_CLICK_PROFILE_TIME", clickProfileTime)
        }
        if (DateUtils.isToday(clickProfileTime)) {
            if (clickProfile.size >= 10) {
                if (ignoreCount == 0 && !clickSubmit) {
                    RateTheProductDialog(requireContext(), "open_from_contact").show()
                } else if (!clickSubmit && ignoreCount < 2) {
                    if (System.currentTimeMillis() - showFeedbackTime >= DateUtils.ONE_WEEK_TIME) {
                        RateTheProductDialog(requireContext(), "open_from_contact").show()
                    } else {
                        goProfile(listUserEntity, pageFrom = "Likes_Me")
                    }
                } else {
                    goProfile(listUserEntity, pageFrom = "Likes_Me")
                }
            } else {
                // Ids already in the list are not added again, so the size counts distinct users,
                // not taps.
                if (!clickProfile.contains(listUserEntity.userId)) {
                    clickProfile.add(listUserEntity.userId)
                    SharedPreferenceUtil.put("KEY_CLICK_PROFILE_LIST", JsonUtil.toJson(clickProfile))
                }
                goProfile(listUserEntity, pageFrom = "Likes_Me")
            }
        } else {
            // On a new day the stored time moves to now and the list restarts with only this user.
            SharedPreferenceUtil.put("KEY_CLICK_PROFILE_TIME", System.currentTimeMillis())
            clickProfile.clear()
            clickProfile.add(listUserEntity.userId)
            SharedPreferenceUtil.put("KEY_CLICK_PROFILE_LIST", JsonUtil.toJson(clickProfile))
            goProfile(listUserEntity, pageFrom = "Likes_Me")
        }
    }

    /**
     * 点击 like 按钮回调
     */
    fun toLike(profId: String, onSuccess: () -> Unit) {
        // Without any photo, the like is not sent and a dialog offers the add-photos page.
        // Otherwise the request runs inside needVerify, and onSuccess runs only when the like
        // succeeds.
        val userAvatar = UserManager.getInstance().user?.photos
        if (userAvatar.isNullOrEmpty()) {
            CustomAlertDialog(
                requireContext(),
                title = string(com.ralrofen.common.R.string.label_upload_your_best_photos),
                content = string(com.ralrofen.common.R.string.tips_need_upload_photo),
                rightText = string(com.ralrofen.common.R.string.title_add_photos),
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                rightAction = {
                    "/user/AddPhotosActivity".go()
                }
            ).show()
        } else {
            context.needVerify {
                ApiService.api.likeUser(profId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, { onSuccess() }, { }))
            }
        }
    }


    override fun onDestroy() {
        // Matches the register in initView, and runs before super.onDestroy.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(requireContext())
    }

    /**
     * Non-gold users asking for page 2 or later with at least 10 rows loaded are gated. With coin
     * use they keep loading with sortCondition. Otherwise the offer page or the payment page
     * opens, load-more is finished and an empty Flowable is returned, so no rows are added.
     * Example: no coins and no offer leads to goToPayment("See_More_Likes"). Every other request
     * sorts by "time".
     */
    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        return if (isGold.not() && pageNum > 1 && adapter.data.size >= 10) {
            if (UserManager.getInstance().user?.isCanUseCoins == true) {
                ApiService.api.getLikeMeUsers(pageNum, sort = sortCondition)
            } else if (SpecialOfferManager.getInstance().specialOffLiveData.value?.canBuy == true &&
                SpecialOfferManager.getInstance().specialOffLiveData.value?.specialOffer == true) {
                "/payment/BuySpecialOffActivity".go()
                srlContent.finishLoadMore()
                Flowable.empty()
            } else {
                goToPayment("See_More_Likes")
                srlContent.finishLoadMore()
                Flowable.empty()
            }
        } else {
            ApiService.api.getLikeMeUsers(pageNum, sort = "time")
        }
    }

    /**
     * Non-gold pages are cut to their first 10 rows, so 15 returned users become 10. The header is
     * added again when it is missing and rows exist. On the first page, a gold user's top row is
     * treated as seen and its badge is cleared.
     */
    override fun onSuccess(list: List<ListUserEntity>, pageNum: Int) {
        isLoadingFail = false
        if (isGold.not() && list.size > 10) {
            super.onSuccess(list.subList(0, 10), pageNum)
        } else {
            super.onSuccess(list, pageNum)
        }
        setBarSortVisible(false)
        if (!adapter.hasHeaderLayout()) {
            if (dataList.isNotEmpty()) {
                tvHeader?.let {
                    adapter.addHeaderView(it)
                }
            }
        }
        if (pageNum == 1 && adapter.data.isNotEmpty()) {
            if (UserManager.getInstance().user?.isGold == true && adapter.data[0].isNew) {
                deleteNewBadges(adapter.data[0].userId)
            }
        }
    }

    override fun onFailed(pageNum: Int) {
        // Set before delegating, so that a later onRequestFinish picks the error view.
        isLoadingFail = true
        super.onFailed(pageNum)
    }


    /**
     * An empty list enables pull-to-refresh, hides the button and shows either the error view or a
     * freshly built empty view. A non-empty list shows the button unless the user is gold; a null
     * user counts as non-gold here.
     */
    override fun onRequestFinish() {

        dataList.isEmpty().yes {
            srlContent.setEnableRefresh(true)
            btnWhoLikedMe.gone()
            if (isLoadingFail) {
                adapter.setEmptyView(errorView)
            } else {
                emptyView = createEmptyView()
                adapter.setEmptyView(emptyView)
            }
        }.otherwise {
            btnWhoLikedMe.visible(UserManager.getInstance().user?.isGold != true)
        }
    }

    override fun isLoading(): Boolean {
        return isRequesting()
    }

    /**
     * Before the adapter exists the value is only stored for later requests. An empty list shows
     * the loading view and requests page 1 directly. A populated list re-enables refresh and
     * load-more, scrolls to the top and refreshes.
     */
    override fun updateSort(sort: String) {
        sortCondition = sort
        if (isAdapterInitialized()) {
            if (adapter.data.isEmpty()) {
                adapter.setEmptyView(loadingView)
                httpRequest(1)
            } else {
                setCanRefreshOrLoadMore(true)
                rvList.scrollToPosition(0)
                srlContent.autoRefresh()
            }
        }
    }

    /**
     * Only gold users call the rematch API, and the list reloads on success. Others go to the
     * upgrade page with the rematch banner and the row user's gender and avatar.
     */
    fun actionRematch(userEntity: ListUserEntity, position: Int) {
        if (UserManager.getInstance().user?.isGold == true) {
            //do rematch api if user is gold
            ApiService.api.rematch(userEntity.userId)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(null, { srlContent.autoRefresh() }, { }))
        } else {
            goUpgrade(
                "PAYMENT_BANNER_INDEX_REMATCH", userEntity.gender, userEntity.avatar,
                openFrom = "User_Profile_Page_View"
            )
        }
    }
}
