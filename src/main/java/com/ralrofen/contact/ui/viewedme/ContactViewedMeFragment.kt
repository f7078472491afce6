/*
 * Shows the paged list of users who viewed the current user's profile, and routes each row tap by
 * membership, coin and special-offer state. Results come from ApiService through the list base
 * class: createRequest builds each page request, and onSuccess, onFailed and onRequestFinish
 * adjust the empty view, button and badges afterwards. A cached gold flag, refreshed in initView,
 * onResume, checkState and the payment event, decides between opening a profile, spending a coin
 * or opening an upgrade or special-offer screen. New-visitor badges are cleared through
 * BadgeManager when a new row is tapped, scrolled to the top or deleted, and the local row is then
 * redrawn. The EventBus registration made in initView is released in onDestroy.
 */
package com.ralrofen.contact.ui.viewedme

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.dialog.RateTheProductDialog
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.PageManger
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
import com.ralrofen.contact.R
import com.ralrofen.contact.common.MultiTemplateAdapter
import com.ralrofen.contact.sort.ContactSortManager
import com.ralrofen.contact.sort.ContactsSortInterface
import com.ralrofen.contact.ui.TabContactFragment
import com.ralrofen.contact.ui.viewedme.adapter.ContactViewedMeAdapter
import com.ralrofen.contact.ui.viewedme.adapter.TextItemAdapter
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil

import io.reactivex.Flowable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ContactViewedMeFragment : BaseListFragment<ListUserEntity>(),ContactsSortInterface {
    private var tvHeader: TextView? = null
    /**
     * Cached gold status used by the header, the empty view, the footer and the tap routing; it is
     * re-read from UserManager at several points, so it may briefly lag the real value.
     */
    private var gold = false
    /**
     * Cached profile-complete flag; onResume compares it with UserManager to decide whether
     * checkState must rebuild the empty view.
     */
    private var isProfileComplete = false
    /**
     * Set by onFailed and cleared by onSuccess so onRequestFinish can choose between the error
     * view and the empty view.
     */
    private var isLoadingFail = false
    private val btnWhoViewedMe: Button by bind(R.id.btn_who_viewed_me)
    /**
     * True from a page-1 request until onRequestFinish; coin dialogs are not opened while it is
     * set.
     */
    private var isRefreshing = false

    /**
     * Sort value passed to every getVisitedMeUsers call; it starts from ContactSortManager and is
     * replaced by updateSort.
     */
    private var sortCondition = ContactSortManager.getInstance().contactViewEntity.value

    override fun getLayoutResId() = R.layout.contact_viewed_me_fragment

    /**
     * Gold and profile state are read before super.initView, which builds the list, so the
     * adapter, header and empty view are built from current values.
     */
    override fun initView(root: View) {
        gold = UserManager.getInstance().user?.isGold ?: false
        isProfileComplete = UserManager.getInstance().profileComplete()
        super.initView(root)
        EventBusHelper.register(this)

        // The button stays hidden until checkState or onRequestFinish decides it should show for a
        // non-gold user.
        btnWhoViewedMe.visibility = View.GONE
        btnWhoViewedMe.click {
            // The button's own text serves as its state: the special-offer observer sets this text
            // only while an offer can be bought, and then the tap opens the special-offer purchase
            // screen.
            if (btnWhoViewedMe.text == string(R.string.special_one_offer)) {
                go("/payment/BuySpecialOffActivity")
            }else {
                // Gold is re-read here, so a user who has just upgraded gets a list refresh
                // instead of the upgrade screen.
                gold = UserManager.getInstance().user?.isGold ?: false
                if (gold) {
                    srlContent.autoRefresh()
                } else {
                    val badgesEntity = BadgeManager.getInstance().badgeLiveData.value
                    // Picks the upgrade banner by badge count: for example, visitedMe = 3 selects
                    // the visitor banner, while 0 or a missing badge entity selects the admirers
                    // banner.
                    val bannerIndex = if ((badgesEntity?.visitedMe ?: 0) > 0) {
                        "PAYMENT_BANNER_INDEX_VISITOR_ALL"
                    } else {
                        "PAYMENT_BANNER_INDEX_ADMIRERS"
                    }
                    goUpgrade(
                        bannerIndex, openFrom = "Visited_Me_Button"
                    )
                }
            }
        }

        // Reacts only while an offer is active and the user is known to be non-gold; the header
        // title and every row are redrawn so they show the offer.
        SpecialOfferManager.getInstance().specialOffLiveData.observe(viewLifecycleOwner) {
            if (it != null&&UserManager.getInstance().user?.isGold == false&&it.specialOffer) {
                updateHeader()
                adapter.notifyDataSetChanged()
                if (it.canBuy){
                    btnWhoViewedMe.text = string(R.string.special_one_offer)
                }else{
                    btnWhoViewedMe.text = string(R.string.see_who_viewed_me)
                }
            }
        }
    }

    override fun initListView() {
        // Clears the new badge of the row at the top once scrolling stops, so a new visitor counts
        // as seen only when it rests fully in view.
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val headerLayoutCount = adapter.headerLayoutCount
                    // Adapter positions include header views, so the header count is subtracted to
                    // get a data index; for example, with one header and first fully visible
                    // position 3, data item 2 is checked.
                    val firstVisibleItemPosition =
                        (rvList.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() - headerLayoutCount
                    if (firstVisibleItemPosition >= 0 && firstVisibleItemPosition < adapter.itemCount - 1) {
                        if ((adapter.getItem(firstVisibleItemPosition) as ListUserEntity).isNew) {
                            deleteNewBadges(
                                (adapter.getItem(firstVisibleItemPosition) as ListUserEntity).userId
                            )
                        }
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Only a change in gold or profile state since the last check rebuilds the empty view and
        // button through checkState.
        if (UserManager.getInstance().user?.isGold != gold || isProfileComplete != UserManager.getInstance().profileComplete()) {
            gold = UserManager.getInstance().user?.isGold ?: false
            isProfileComplete = UserManager.getInstance().profileComplete()
            checkState()
        }
        updateHeader()
        setBarSortVisible(false)

        // The load-more footer is kept but made transparent for non-gold users.
        srlContent.refreshFooter?.view?.alpha = if (gold) 1f else 0f
        AnalysisHelper.logEvent("Contacts_Viewed_me_Page_View")
    }

    /**
     * Builds a new empty view each time, because its button and text depend on the gold and
     * profile-complete flags at that moment.
     */
    override fun createEmptyView(): View {
        val emptyView = UIHelper.inflate<View>(context, R.layout.layout_match_empty_view)
        emptyView.findViewById<View>(R.id.ll_top).isClickable = true
        val tvTitle = emptyView.findViewById<TextView>(R.id.tv_empty_view_title)
        tvTitle.gone()
        tvTitle.setText(R.string.empty_label_view_me_title)
        emptyView.findViewById<LottieAnimationView>(R.id.ivEmpty).setAnimation(LottieNameUtils.EMPTY_EYE)

        val tvMessage =
            emptyView.findViewById<TextView>(R.id.tv_empty_view_message)
        val tvBlack = emptyView.findViewById<TextView>(R.id.tv_black)
        val tvWhite = emptyView.findViewById<TextView>(R.id.tv_white)
        // EMPTY VIEW
        val messageResId: Int // 文案
        // Gold users get a search button that switches pages by setting PageManger's main and sub
        // page values; non-gold users get an upgrade button.
        if (gold) {
            tvBlack.setText(R.string.search_upper)
            tvBlack.setTextColor(emptyView.color(com.ralrofen.common.R.color.text_theme))
            tvBlack.click {
                PageManger.getInstance().mainPage.value = "/discover/tabDiscover"
                PageManger.getInstance().subPage.value = "/discover/browse"
            }
            // The message comes from a two-by-two choice: gold or not, and profile complete or
            // not.
            messageResId = if (isProfileComplete) {
                R.string.empty_label_view_me_gold_complete_profile_tip
            } else {
                R.string.empty_label_view_me_gold_incomplete_profile_tip
            }
        } else {
            tvBlack.setText(R.string.upgrade_upper)
            tvBlack.setTextColor(emptyView.color(com.ralrofen.common.R.color.text_theme))
            tvBlack.click {
                goUpgrade(openFrom = "Visited_Me_Card")
            }
            messageResId = if (isProfileComplete) {
                R.string.empty_label_view_me_not_gold_complete_profile_tip
            } else {
                R.string.empty_label_view_me_not_gold_incomplete_profile_tip
            }
        }
        tvMessage.setText(messageResId)
        tvWhite.setText(R.string.complete_profile)
        // The complete-profile button is shown only while the profile is incomplete.
        tvWhite.visibility = if (!isProfileComplete) View.VISIBLE else View.GONE
        tvWhite.click { go("/user/editProfile") }
        return emptyView
    }

    /**
     * Must run before the adapter adds its header, because createAdapter passes tvHeader with a
     * non-null assertion.
     */
    private fun initTvHeader() {
        tvHeader =
            UIHelper.inflate<TextView>(activity, R.layout.header_upgrade_about_you)
        tvHeader?.setText(R.string.string_premium_viewed_you_upper)
        tvHeader?.click {
            if (!gold) {
                goUpgrade("PAYMENT_BANNER_INDEX_VISITOR_ALL", openFrom = "Likes_Me_Card")
            }
        }
        tvHeader?.visible(gold)
    }

    private fun updateHeader(){
        // Gold users see the interaction tip; non-gold users see the premium title, or the
        // special-offer title when an offer is active and can be bought.
        var curTitleId = if (gold) R.string.contact_viewed_me_interact_tips else R.string.string_premium_viewed_you_upper
        val spEntity = SpecialOfferManager.getInstance().specialOffLiveData.value
        if (spEntity!=null&&spEntity.specialOffer&&spEntity.canBuy&&!gold){
            curTitleId = R.string.string_special_offer_viewed_you_upper
        }
        tvHeader?.setText(curTitleId)
        // Header visibility follows the cached gold flag on every call.
        tvHeader?.visible(gold)
    }

    /**
     * One adapter serves two row types through item providers; the visitor row provider reports
     * its position back so showMoreDialog can open for that row.
     */
    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> {
        val adapter = MultiTemplateAdapter()
        adapter.isAnimationFirstOnly = false
        adapter.addItemProvider(TextItemAdapter())
        adapter.addItemProvider(ContactViewedMeAdapter { pos -> showMoreDialog(pos) })
        initTvHeader()
        adapter.addHeaderView(tvHeader!!)
        adapter.setOnItemClickListener { _, _, i ->
            if (i <= adapter.data.size - 1 && i >= 0) {
                // The index is checked against data size before use, so a tap that lands during a
                // list change is ignored.
                val data = adapter.data[i]
                // Opens the profile unless the user is hidden or has blocked the viewer, in which
                // case a toast is shown; a new row's badge is cleared either way.
                val action = {
                    if (data.isHideProfile || data.isBlockedMe) {
                        ToastUtils.textToast(string(com.ralrofen.common.R.string.this_user_is_hidden))
                    } else {
                        // A bool resource decides whether profile taps go through the
                        // rate-the-product counter in showOptimizeProduct.
                        if (boolean(com.ralrofen.common.R.bool.is_showing_rate_the_product)) {
                            showOptimizeProduct(data)
                        } else {
                            goProfile(
                                data, pageFrom = "Viewed_Me"
                            )
                        }

                    }
                    if (data.isNew) {
                        deleteNewBadges(data.userId)
                    }
                }
                // Opens the item-level upgrade banner with the tapped user's gender and avatar.
                val goBuy = {
                    goUpgrade(
                        "PAYMENT_BANNER_INDEX_VISITOR_ITEM",
                        data.gender,
                        data.avatar,
                        "Visited_Me_Card"
                    )
                }
                // Confirming re-checks the coin balance captured when the dialog was built: with
                // coins it spends one through userCoin, with none it opens the upgrade screen.
                val showCostCoin = {
                    val myUser = UserManager.getInstance().user
                    if (myUser != null) {
                        // The confirming label is the right button, and spending is wired to it.
                        CustomAlertDialog(
                            requireContext(),
                            content = if (data.isHideProfile || data.isBlockedMe) string(R.string.spent_coins_confirm_hidden_content)
                            else string(R.string.spent_coins_confirm_content),
                            rightText = string(R.string.label_sure),
                            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                            leftBtnColor = com.ralrofen.common.R.color.color_666666,
                            rightBtnColor = com.ralrofen.common.R.color.text_theme,
                            rightAction = {
                                if (myUser.coins > 0) {
                                    // Passes the adapter index captured at tap time, so userCoin
                                    // reads whatever item is at that index when the dialog is
                                    // confirmed.
                                    userCoin(i)
                                } else {
                                    goUpgrade("PAYMENT_BANNER_INDEX_VISITOR_ALL", openFrom = "Likes_Me_Card")
                                }
                            }
                        ).show()
                    }
                }
                // Builds the confirm text from the special offer's coin count, with a plural
                // template above one and a single-use template otherwise; for example, 3 coins on
                // a hidden user selects the hidden plural text.
                val showCostSpecialOfferCoins = {
                    val coins = SpecialOfferManager.getInstance().specialOffLiveData.value?.coins?:0
                    val message = if (data.isHideProfile || data.isBlockedMe){
                        // Hidden and visible users share the single-use template when coins are 1
                        // or fewer.
                        if (coins>1){
                            string(R.string.spent_special_offer_confirm_hidden_content,coins.toString())
                        }else{
                            string(R.string.spent_special_offer_confirm_content_one_time,coins.toString())
                        }
                    }else{
                        if (coins>1){
                            string(R.string.spent_special_offer_confirm_content,coins.toString())
                        }else{
                            string(R.string.spent_special_offer_confirm_content_one_time,coins.toString())
                        }
                    }
                    val myUser = UserManager.getInstance().user
                    if (myUser != null) {
                        // This dialog cannot be closed by tapping outside it; confirming spends a
                        // special-offer coin through userCoin.
                        CustomAlertDialog(
                            requireContext(),
                            content = message,
                            rightText = string(R.string.label_yes_sure),
                            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                            leftBtnColor = com.ralrofen.common.R.color.color_999999,
                            rightBtnColor = com.ralrofen.common.R.color.text_theme,
                            canceledOutSide = false,
                            rightAction = {
                                userCoin(i,true)
                            }
                        ).show()
                    }
                }
                // Rows with userId "-1" take no action on tap and log no event.
                if (data.userId != "-1") {
                    if (gold) {
                        action()
                    } else if (UserManager.getInstance().user?.isCanUseCoins != true&&SpecialOfferManager.getInstance().specialOffLiveData.value?.specialOffer != true) {
                        // A non-gold user who can neither spend coins nor use an active special
                        // offer goes straight to the upgrade screen.
                        goBuy()
                    } else {
                        //status used
                        if (data.usedCoin == 1) {
                            action()
                        } else if (UserManager.getInstance().user?.isCanUseCoins == true){
                            // Per-user counter read from preferences under a key that ends with
                            // the user id; it is only read here.
                            val coinCount = SharedPreferenceUtil.get(
                                "KEY_OPEN_PAYMENT_PAGE_WITH_COINS_COUNT" + "${UserManager.getInstance().user?.userId}",
                                0
                            )
                            // With coins left the spend dialog opens; with none, the dialog still
                            // opens when the stored counter is 2 or more (where confirming leads
                            // to upgrade), otherwise upgrade opens at once.
                            if ((UserManager.getInstance().user?.coins ?: 0) > 0) {
                                if (!isRefreshing && data.userId != "-1") {
                                    //coin > 0, show spent coin dialog
                                    showCostCoin()
                                }
                            } else {
                                if (coinCount >= 2) {
                                    if (!isRefreshing && data.userId != "-1") {
                                        showCostCoin()
                                    }
                                } else {
                                    goBuy()
                                }
                            }
                        } else {
                            //special offer
                            if ((SpecialOfferManager.getInstance().specialOffLiveData.value?.coins?:0) > 0){
                                //check coins
                                showCostSpecialOfferCoins()
                            }else{
                                // Without special-offer coins, the purchase screen opens if the
                                // offer can be bought; otherwise the normal upgrade screen opens.
                                if (SpecialOfferManager.getInstance().specialOffLiveData.value?.canBuy == true){
                                    go("/payment/BuySpecialOffActivity")
                                }else{
                                    goBuy()
                                }
                            }
                        }
                    }
                    // Logged for every tap on a non-placeholder row, whichever branch ran.
                    AnalysisHelper.logEvent("Contacts_Viewed_me_Card_Touch")
                }
            }
        }
        return adapter
    }

    /**
     * Offers a single delete item; choosing it asks for confirmation before anything is removed.
     */
    private fun showMoreDialog(position: Int) {
        val dialog = MoreDialog.Builder(requireActivity())
            .addItem(
                MoreDialog.Item(
                    com.ralrofen.common.R.drawable.ic_delete, string(com.ralrofen.common.R.string.delete_upper)
                ) to {
                    showDeleteConfirmDialog(position)
                }
            )
            .cancelButton()
            .build()

        hiddenInputMethod()
        // The dialog is built just above, so this check only stops show when it reports itself as
        // already showing.
        if (dialog.isShowing) return
        dialog.show()
    }

    /**
     * After the server confirms deletion, every local row with that user id is removed, so
     * duplicates of the same visitor go too.
     */
    private fun showDeleteConfirmDialog(position: Int) {
        val dialog = CustomAlertDialog(
            requireContext(),
            content = string(com.ralrofen.common.R.string.contact_want_to_remove_it),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightText = string(com.ralrofen.common.R.string.label_YES),
            leftBtnColor = com.ralrofen.common.R.color.color_999999,
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightAction = {
                val item = adapter.getItem(position)
                val userId = item.userId
                deleteViewMe(userId) {
                    // The item and its id are read before removal because the position no longer
                    // points at it afterwards.
                    adapter.data.filter { it.userId == userId }.forEach { delItem ->
                        adapter.remove(delItem)
                    }
                    // If at least three rows remain and the first two are both "-1" rows, the
                    // first is dropped and the list reloads; this branch returns before the badge
                    // step below.
                    if (adapter.data.size > 2) {
                        if (adapter.data[0].userId == "-1" && adapter.data[1].userId == "-1") {
                            adapter.removeAt(0)
                            srlContent.autoRefresh()
                            return@deleteViewMe
                        }
                    }
                    // When no real user row is left, the list is cleared and reloaded from page 1.
                    adapter.data.find { it.userId != "-1" }
                        ?: run {
                            adapter.setList(null)
                            srlContent.autoRefresh()
                        }

                    // The row is already gone, so only the badge count is changed and no row is
                    // redrawn.
                    if (item.isNew) deleteNewBadges(userId, false)
                }
            }
        )
        dialog.show()
    }

    /**
     * Unlocks one visitor row through the API; on success every row with that user id is marked as
     * used, so later taps go straight to action().
     */
    fun userCoin(position: Int, isSpecialOffer:Boolean = false) {
        val item = adapter.getItem(position)
        showLoading()

        ApiService.api.userCoins(item.userId, 3)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this,
                success = {
                    adapter.data.filter { it.userId == item.userId }.forEach { it.usedCoin = 1 }
                    adapter.notifyDataSetChanged()
                    if (isSpecialOffer){
                        // Decrements the local special-offer coin count, and marks the offer as no
                        // longer buyable once it reaches zero or below.
                        SpecialOfferManager.getInstance().specialOffLiveData.value?.apply {
                            coins--
                            if (coins<=0){
                                canBuy = false
                            }
                        }
                    }else {
                        // Otherwise the user's own coin balance is decremented locally to match
                        // the spend.
                        UserManager.getInstance().user?.apply {
                            coins--
                        }
                    }
                },
                failure = { },
                complete = { dismissLoading() }))
    }

    /**
     * A completed payment can change gold status, so the button, empty view and header are rebuilt
     * on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        checkState()
        updateHeader()
    }

    /**
     * Brings the button, empty view and rows in line with the current gold flag; callers decide
     * when this is needed.
     */
    private fun checkState() {
        val mAdapter = adapter
        gold = UserManager.getInstance().user?.isGold ?: false
        if (gold) {
            btnWhoViewedMe.gone()
        } else {
            btnWhoViewedMe.visible()
        }
        // The empty view is rebuilt and stored in the base class field too, so later uses by the
        // base class get the new one.
        val emptyView = createEmptyView()
        this.emptyView = emptyView
        adapter.setEmptyView(emptyView)
        // Rows are redrawn only when the adapter reports items, since their content also depends
        // on gold status.
        if (mAdapter.itemCount > 0) {
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Blocking a user who is still marked new lowers the badge count; the row is not redrawn here,
     * and the base class handles the event next.
     */
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if (adapter.data.any { it.userId == event.userId && it.isNew }) {
                deleteNewBadges(event.userId, false)
            }
        }
        super.onUpdateUserStateEvent(event)
    }

    /**
     * Counts distinct profiles opened per day in preferences and may show a rate dialog instead of
     * opening the profile, once at least ten different users were opened today.
     */
    fun showOptimizeProduct(it: ListUserEntity) {
        var coindClick =
            SharedPreferenceUtil.get("KEY_CLICK_IGNORE_COUNT", 0)
        val isSubmit =
            SharedPreferenceUtil.get(
                "KEY_CLICK_SUBMIT",
                false
            )
        // When no time is stored, the default is now, so the one-week check below cannot pass
        // until a time has been saved.
        val openDialogTime =
            SharedPreferenceUtil.get(
                "KEY_SHOW_COMMENT_FEEDBACK_TIME",
                System.currentTimeMillis()
            )
        var clickProfileTime =
            SharedPreferenceUtil.get("KEY_CLICK_PROFILE_TIME", 0L)
        val clickProfileList =
            SharedPreferenceUtil.get("KEY_CLICK_PROFILE_LIST", "")
        var clickList = mutableListOf<String>()
        if (clickProfileList.isNotBlank()) {
            clickList = JsonUtil.fromJson(clickProfileList, clickList::class.java)
        }
        // The first tracked click starts today's counting window.
        if (clickProfileTime == 0L) {
            clickProfileTime = System.currentTimeMillis()
            SharedPreferenceUtil.put(
                "KEY_CLICK_PROFILE_TIME",
                clickProfileTime
            )
        }
        // Within the same day, a list already holding ten or more ids triggers the rate dialog;
        // below ten, the id is recorded and the profile opens.
        if (DateUtils.isToday(clickProfileTime)) {
            // For example, with nine ids stored, the tenth new id is added and the profile opens;
            // the next tap then sees ten ids and may show the dialog.
            if (clickList.size >= 10) {
                // The dialog shows at once only if it was never dismissed and never submitted.
                if (coindClick == 0 && !isSubmit) {
                    //first
                    RateTheProductDialog(requireContext(), openFrom = "open_from_contact").show()
                } else {
                    // After one earlier dismissal, the dialog reappears only if at least a week
                    // has passed since the stored time; after two dismissals or a submission, the
                    // profile always opens.
                    if (!isSubmit && coindClick < 2) {
                        if ((System.currentTimeMillis() - openDialogTime) >= DateUtils.ONE_WEEK_TIME) {
                            RateTheProductDialog(requireContext(), openFrom = "open_from_contact").show()
                        } else {
                            goProfile(
                                it, pageFrom = "Viewed_Me"
                            )
                        }
                    } else {
                        goProfile(
                            it, pageFrom = "Viewed_Me"
                        )
                    }
                }
            } else {
                //not exceed limit
                if (!clickList.contains(it.userId)) {
                    // Ids are stored without duplicates, so repeat taps on the same user do not
                    // move the count toward ten.
                    clickList.add(it.userId)
                    SharedPreferenceUtil.put(
                        "KEY_CLICK_PROFILE_LIST",
                        JsonUtil.toJson(clickList)
                    )
                }
                goProfile(
                    it, pageFrom = "Viewed_Me"
                )
            }
        } else {
            //not today, but click profile
            SharedPreferenceUtil.put(
                "KEY_CLICK_PROFILE_TIME",
                System.currentTimeMillis()
            )
            // A new day restarts the window, keeping only this tap's id.
            clickList.clear()
            clickList.add(it.userId)
            SharedPreferenceUtil.put(
                "KEY_CLICK_PROFILE_LIST",
                JsonUtil.toJson(clickList)
            )
            goProfile(
                it, pageFrom = "Viewed_Me"
            )
        }
    }

    /**
     * The fail flag is cleared before the base class handles the page, so onRequestFinish sees
     * this success.
     */
    override fun onSuccess(list: List<ListUserEntity>, pageNum: Int) {
        isLoadingFail = false
        super.onSuccess(list, pageNum)
        setBarSortVisible(false)
        // For gold users, the first row of a fresh first page counts as seen, so its new badge is
        // cleared right away.
        if (pageNum == 1 && adapter.data.isNotEmpty()) {
            if (UserManager.getInstance().user?.isGold == true && adapter.data[0].isNew) {
                deleteNewBadges(adapter.data[0].userId)
            }
        }
    }

    /**
     * Shows or hides the sort bar when the parent fragment is a TabContactFragment.
     */
    private fun setBarSortVisible(vis: Boolean){
        try {
            // requireParentFragment throws IllegalStateException when there is no parent fragment;
            // that case is caught and the call does nothing.
            val tabLikeFragment = requireParentFragment()
            if (tabLikeFragment is TabContactFragment){
                tabLikeFragment.setBarSortVisible(vis)
            }
        }catch (e:IllegalStateException){
            e.printStackTrace()
        }
    }

    /**
     * Sets the flag before the base class runs, so onRequestFinish can pick the error view.
     */
    override fun onFailed(pageNum: Int) {
        isLoadingFail = true
        super.onFailed(pageNum)
    }

    /**
     * Runs after each request: an empty list hides the button and shows either the error or the
     * empty view, and a non-empty list shows the button only to non-gold users.
     */
    override fun onRequestFinish() {
        if (adapter.data.isEmpty()) {
            btnWhoViewedMe.gone()
            if (isLoadingFail) {
                adapter.setEmptyView(errorView)
            } else {
                adapter.setEmptyView(createEmptyView())
            }
        } else {
            gold = UserManager.getInstance().user?.isGold ?: false
            btnWhoViewedMe.visible(!gold)
        }
        // Clearing this ends the block on coin dialogs that began with the page-1 request.
        isRefreshing = false
    }

    /**
     * Lowers the visited-me badge count by one, never below zero, and tells BadgeManager to clear
     * the badge for this user; with updateItem true it also clears the matching rows' new flag.
     */
    fun deleteNewBadges(userId: String, updateItem: Boolean = true) {
        var newVisited =
            BadgeManager.getInstance().badgeLiveData.value?.newVisitedMe ?: 0

        if (newVisited > 0) {
            newVisited--
        }
        BadgeManager.getInstance().changeValueBadges(newVisited, "visitedme")
        BadgeManager.getInstance().deleteNewBadges(this, "visitedme", userId)
        // Callers pass false when the row is already removed or does not need redrawing.
        if (!updateItem) return
        var position = 0
        val headerLayoutCount = adapter.headerLayoutCount
        val items = adapter.data
        items.forEach { it ->
            if (it.userId == userId && it.isNew) {
                it.new = 0
                // Adapter positions are offset by the header count and given payload 0 for a
                // partial redraw; for example, one header and a match at data index 4 updates
                // position 5.
                adapter.notifyItemChanged(position + headerLayoutCount, 0)
            }
            position++
        }
    }

    /**
     * Non-gold users who already have ten or more rows only get further pages if they can use
     * coins; otherwise a purchase or upgrade screen opens, load-more is finished and an empty
     * Flowable is returned.
     */
    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        // 非金牌, 超过10个需要特殊处理
        if (!gold && pageNum > 1 && adapter.data.size >= 10) {
            val isCanUseCoins = UserManager.getInstance().user?.isCanUseCoins ?: false
            val isBuyCoin = SpecialOfferManager.getInstance().specialOffLiveData.value?.canBuy
            val isSpecialOff = SpecialOfferManager.getInstance().specialOffLiveData.value?.specialOffer
            val observable: Flowable<HttpResult<List<ListUserEntity>>> = if (isCanUseCoins) {
                ApiService.api.getVisitedMeUsers(pageNum, sort = sortCondition)
            } else if (isBuyCoin == true && isSpecialOff == true){
                // For example, a non-gold user with 12 rows and no coins but a buyable offer
                // reaches the offer screen on page 2, and nothing is appended.
                go("/payment/BuySpecialOffActivity")
                srlContent.finishLoadMore()
                Flowable.empty()
            } else {
                goUpgrade("PAYMENT_BANNER_INDEX_VISITOR_ALL", openFrom = "See_More_Views")
                srlContent.finishLoadMore()
                Flowable.empty()
            }
            return observable
        }
        // A first-page request marks the list as refreshing and asks for fresh badge counts
        // alongside the list.
        if (pageNum == 1) {
            isRefreshing = true
            BadgeManager.getInstance().requestNewBadges()
        }
        return ApiService.api.getVisitedMeUsers(pageNum, sort = sortCondition)
    }

    /**
     * Matches the EventBus registration made in initView.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Runs onSuccess only after the server accepts the deletion; a failure leaves the list as it
     * was.
     */
    private fun deleteViewMe(userId: String, onSuccess: () -> Unit) {
        ApiService.api.deleteVisitedMeUser(userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this,
                success = { onSuccess() },
                failure = { }
            ))
    }

    /**
     * Reports whether a request is in flight, using the base class's request state.
     */
    override fun isLoading(): Boolean {
        return isRequesting()
    }

    /**
     * Stores the new sort and reloads from the first page; nothing is requested before the adapter
     * exists, and the stored value is used by the first request.
     */
    override fun updateSort(sort: String) {
        sortCondition = sort
        if (isAdapterInitialized()) {
            // An empty list shows the loading view and requests page 1 directly; otherwise refresh
            // and load-more are re-enabled, the list scrolls to the top and a refresh runs.
            if (adapter.data.isEmpty()){
                adapter.setEmptyView(loadingView)
                httpRequest(1)
            }else{
                setCanRefreshOrLoadMore(true)
                rvList.scrollToPosition(0)
                srlContent.autoRefresh()
            }
        }
    }

}
