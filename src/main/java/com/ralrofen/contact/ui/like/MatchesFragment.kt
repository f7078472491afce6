/*
 * Shows the paged list of matched users and lets the current user wink at, message or unmatch each
 * one, keeping rows, the empty view and badge counts in step. BaseListFragment drives loading
 * through createRequest, onSuccess and onRequestFinish, while createAdapter wires the match row's
 * buttons to the wink and sendMsg lambdas, each run through needVerify. Server calls post an
 * UpdateUserStateEvent on success, and onUpdateUserStateEvent edits adapter data in place rather
 * than reloading, except for a new match, which reloads page one. The cached isGold and
 * isProfileComplete flags are compared on resume so the empty view is rebuilt when either changes.
 * A sentinel entity with userId "-1" stands for the boost banner row.
 */
package com.ralrofen.contact.ui.like

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.KEY_WINK
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.dialog.VerifyDialog
import com.ralrofen.common.dialog.WinkDialog
import com.ralrofen.common.dialog.WinkLimitDialog
import com.ralrofen.common.event.MatchUserSendMessageSuccessEvent
import com.ralrofen.message.DeleteConversationEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.ConfigRouter
import com.ralrofen.common.router.Intents
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.LottieNameUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.contact.R
import com.ralrofen.contact.common.MultiTemplateAdapter
import com.ralrofen.contact.ui.like.adapter.BoostBannerItemAdapter
import com.ralrofen.contact.ui.like.adapter.CommonMatchAdapter
import com.ralrofen.contact.ui.like.viewmodel.TabIndexChangedViewModel
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.yes
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import io.reactivex.Flowable
import java.util.Collections
import kotlin.math.max
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 匹配列表，可以 wink 和发消息
 */
class MatchesFragment : BaseListFragment<ListUserEntity>() {

    /**
     * Gold state cached at view setup; onResume compares it with the live user to decide whether
     * the empty view needs rebuilding.
     */
    private var isGold = false
    /**
     * Cached like isGold; createEmptyView reads it to choose between the complete-profile prompt
     * and the discover/spark prompt.
     */
    private var isProfileComplete = false
    /**
     * Scoped to the activity, so tab index changes published elsewhere in the activity reach this
     * fragment.
     */
    private val indexChangedViewModel by activityViewModels<TabIndexChangedViewModel>()
    private var matchAdapter: CommonMatchAdapter? = null


    /**
     * Sentinel row for the boost banner: item clicks recognise it by userId "-1", and
     * refreshUserState and addBoostBanner find it in adapter data through contains and indexOf.
     */
    private val boostBannerEntity = ListUserEntity(
        userId = "-1"
    )

    override fun getLayoutResId(): Int {
        return R.layout.contact_match_fragment
    }

    override fun initView(root: View) {
        // Both flags are set before super.initView, so any empty view built from then on reflects
        // the current user.
        isGold = UserManager.instance.user?.isGold == true
        isProfileComplete = UserManager.instance.profileComplete()
        super.initView(root)
        (rvList.layoutManager as LinearLayoutManager).apply {
            // Observed with the fragment view as owner, so the observer stays registered as long as
            // the view lives.
            indexChangedViewModel.indexChanged.observe(viewLifecycleOwner) {
                unMatchDlg?.let {
                    if (it.isShowing) {
                        it.hide()
                    }
                }
            }
        }
    }

    private var unMatchDlg: CustomAlertDialog? = null

    override fun onResume() {
        super.onResume()
        // A change in either flag since the last check rebuilds the empty view, e.g. finishing the
        // profile elsewhere swaps "complete profile" for the discover/spark button. With no
        // current user, null never equals the cached Boolean, so every resume rebuilds.
        if (UserManager.instance.user?.isGold != isGold || isProfileComplete != UserManager.instance.profileComplete()) {
            isGold = UserManager.instance.user?.isGold == true
            isProfileComplete = UserManager.instance.profileComplete()
            val view = createEmptyView()
            emptyView = view
            adapter.setEmptyView(view)
        }
        // Logged on every resume, not only the first display.
        AnalysisHelper.logEvent("Matches_List_Page_View")
    }


    /**
     * Builds a new empty view on each call; callers store it in emptyView as well as handing it to
     * the adapter, so checkEmpty can reuse it later.
     */
    override fun createEmptyView(): View {
        return UIHelper.inflate<View>(context, R.layout.layout_match_empty_view).apply {
            // Making the top area clickable makes it consume taps instead of passing them to views
            // underneath.
            findViewById<View>(R.id.ll_top).isClickable = true
            findViewById<LottieAnimationView>(R.id.ivEmpty).setAnimation(LottieNameUtils.EMPTY_MATCH)
            val tvTitleMessage = findViewById<TextView>(R.id.tv_empty_view_message)
            val tvEmptyViewTitle = findViewById<TextView>(R.id.tv_empty_view_title)
            val tvBlack = findViewById<TextView>(R.id.tv_black)
            val tvWhite = findViewById<TextView>(R.id.tv_white)
            if (isProfileComplete) { //已经填写资料
                tvTitleMessage.setText(R.string.empty_label_matches_gold_complete_profile_tip)

                // A boolean resource decides which tab name the button text uses; either way the
                // click selects tab index 0.
                if (boolean(com.ralrofen.common.R.bool.hide_spark_tab)) {
                    tvBlack.setText(R.string.try_out_discover)
                } else {
                    tvBlack.setText(R.string.try_out_spark)
                }

                tvBlack.click {
                    Intents.selectTab(this@apply, 0)
                }
            } else {
                // The title is hidden only in the incomplete-profile case; the complete case keeps
                // the layout's title.
                tvEmptyViewTitle.gone()
                tvTitleMessage.setText(R.string.empty_label_matches_not_gold_incomplete_profile_tip)
                tvBlack.setText(R.string.complete_profile)
                tvBlack.click {
                    go(ConfigRouter.PATH_UPDATE_USER_INFO_FIRST)
                }
            }
            tvBlack.setTextColor(color(com.ralrofen.common.R.color.text_theme))
            // The secondary button is hidden and disabled in both branches, leaving one action.
            tvWhite.invisible(true)
            tvWhite.isEnabled = false
        }
    }

    /**
     * The adapter gets a header text view and two item providers, one for the boost banner and one
     * for match rows.
     */
    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> =
        MultiTemplateAdapter().apply {
            addHeaderView(UIHelper.inflate<TextView>(activity,
                R.layout.header_upgrade_about_you).apply {
                setText(com.ralrofen.common.R.string.you_matched_message_now)
            })
            addItemProvider(BoostBannerItemAdapter())
            // First callback is the wink button: a user who can receive a wink goes through
            // verification to wink; otherwise, if the current user has no photos, the upload tip
            // shows, else the upgrade prompt. The photo check runs only when winking is not
            // allowed.
            matchAdapter = CommonMatchAdapter({ user ->
                if (user.isCanSendWink) {
                    context.needVerify { wink(user) }
                } else if (UserManager.instance.user?.photos.isNullOrEmpty()) {
                    showUploadYourBestPhotoTip()
                } else {
                    showWinkUpgradeDialog()
                }
            }, { user ->
                context.needVerify { sendMsg(user) }
            }, { showMoreWindow(it) })
            addItemProvider(matchAdapter!!)
            setOnItemClickListener { _, _, position ->
                (getItem(position) as ListUserEntity).apply {
                    val idList = arrayListOf(userId)
                    // The banner sentinel opens the upgrade page instead of a profile.
                    if (userId == "-1") {
                        goUpgrade("PAYMENT_BANNER_INDEX_BOOST")
                    } else if (!isHideProfile && !isBlockedMe) {
                        isNew.yes { deleteNewBadges(idList) }
                        goProfile(this, pageFrom = "Matches")
                    } else {
                        ToastUtils.textToast(string(com.ralrofen.common.R.string.this_user_is_hidden))
                        isNew.yes { deleteNewBadges(idList) }
                    }
                }
            }
        }

    /**
     * An expired match opens the more window, whose only item is unmatch, instead of a chat. The
     * analytics event fires only for matches that have not expired, and a user who blocked us gets
     * a toast rather than the chat route.
     */
    private val sendMsg: (ListUserEntity) -> Unit = {
        it.run {
            when {
                matchedExpired() -> {
                    showMoreWindow(this)
                }
                else -> {
                    AnalysisHelper.logEvent("Matches_List_Message_Touch")
                    when {
                        isBlockedMe -> {
                            ToastUtils.textToast(string(com.ralrofen.common.R.string.the_user_is_not_available_recently))
                        }
                        else -> {
                            go("/message/messageChat") {
                                withString("userId", userId)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: blocked by the user, the target's profile hidden, wink quota used up,
     * target hidden by the current user; only if none applies is a wink sent.
     */
    private val wink: (ListUserEntity) -> Unit = {
        AnalysisHelper.logEvent("Matches_List_Wink_Touch")
        it.run {
            when {
                isBlockedMe -> {
                    ToastUtils.textToast(string(com.ralrofen.common.R.string.the_user_is_not_available_recently))
                }
                isHideProfile -> {
                    CustomAlertDialog.getHiddenProfileDialog(requireContext()).show()
                }
                else -> {
                    VerifyDialog.shouldShow(requireContext(), this@run)
                    if (!ServiceConfigManager.instance.canWink()) {
                        // The quota check comes from ServiceConfigManager; the limit dialog shows
                        // the target's name in upper case.
                        WinkLimitDialog(requireContext(), username.uppercase(), WinkLimitDialog.TYPE_WINK).show()
                    } else if (UserManager.instance.user?.isHideProfileForUser(this) == true) {//隐藏此用户对此用户可见 执行隐藏此用户操作
                        unHide()
                    } else {
                        // The last chosen wink id comes from preferences;
                        // UserHelper.userWinkReChose decides whether WinkDialog asks for a new
                        // choice, whose id then goes to sendWink, or the saved id is sent
                        // directly.
                        val winkId = SharedPreferenceUtil.get(KEY_WINK, "")
                        if (UserHelper.userWinkReChose(this, winkId)) {
                            val user = this
                            WinkDialog(requireContext(), this@run, { winkId ->
                                sendWink(user, winkId)
                            }, childFragmentManager, lifecycle).show()
                        } else {
                            sendWink(this, winkId)
                        }
                    }
                }
            }
        }
    }

    /**
     * 显示更多按钮
     */
    private fun showMoreWindow(user: ListUserEntity) {
        // A single unmatch item plus cancel; the user id is converted with toIntExt because
        // unMatch takes an Int.
        MoreDialog.Builder(requireActivity()).addItem(
            MoreDialog.Item(
                icon = com.ralrofen.common.R.drawable.ic_delete,
                text = string(com.ralrofen.common.R.string.label_un_match),
            )
                to {
                    unMatch(user.userId.toIntExt(), user.isNew)
                }
        ).cancelButton().build().apply {
            // The soft keyboard is hidden before the dialog appears.
            this@MatchesFragment.hiddenInputMethod()
            if (this.isShowing) return
            show()
        }
    }


    /**
     * 上传图片提示
     */
    internal fun showUploadYourBestPhotoTip() {
        // Shown from the wink button when winking is not allowed and the current user has no
        // photos.
        CustomAlertDialog(
            requireContext(), string(com.ralrofen.common.R.string.label_upload_your_best_photos),
            string(com.ralrofen.common.R.string.tips_need_upload_photo),
            rightText = string(com.ralrofen.common.R.string.label_Add_Photos),
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightAction = {}).apply { show() }
    }

    /**
     * Held in a field so the clickable span inside the dialog can dismiss it.
     */
    private var winkUpgradeDialog: CustomAlertDialog? = null

    /**
     * wink 升级提示
     */
    internal fun showWinkUpgradeDialog() {
        val winkUpgradeNow: String = string(com.ralrofen.common.R.string.label_wink_upgrade_now)
        val spannableStringBuilder = SpannableString(string(com.ralrofen.common.R.string.label_wink_upgrade_tip))
        // The tip text is expected to contain the upgrade label; both spans cover that substring,
        // e.g. a label found at index 20 with length 11 spans 20 to 31.
        val indexOf = spannableStringBuilder.indexOf(winkUpgradeNow)
        spannableStringBuilder.setSpan(
            StyleSpan(Typeface.BOLD),
            indexOf,
            indexOf + winkUpgradeNow.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Tapping the label opens the upgrade page, then dismisses the dialog through the stored
        // field.
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                goUpgrade(onArrival = {})
                winkUpgradeDialog?.run {
                    dismiss()
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                // Forces an underline so the clickable part reads as a link.
                ds.isUnderlineText = true
            }
        }, indexOf, indexOf + winkUpgradeNow.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        // Only a cancel button is set, and outside taps do not close it, so the dialog closes
        // through cancel or the link.
        winkUpgradeDialog = CustomAlertDialog(
            requireContext(),
            pan = spannableStringBuilder,
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            contentNeedPan = true,
            leftBtnColor = com.ralrofen.common.R.color.color_666666,
            canceledOutSide = false
        ).apply {
            show()
        }
    }

    /**
     * A plain vertical list.
     */
    override fun createLayoutManager() = LinearLayoutManager(requireContext())

    /**
     * Replaces the base class's list setup with nothing.
     */
    override fun initListView() = Unit

    /**
     * pageNum comes from the base class; type 0 is passed as is, and the result is cast unchecked
     * to the list type the base class expects.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> =
        ApiService.getApi().getMatchedUsers(pageNum, type = 0) as Flowable<HttpResult<List<ListUserEntity>>>


    override fun onSuccess(list: List<ListUserEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        // Badge counts are refetched only on a first-page load, not when more pages are appended.
        if (pageNum == 1) {
            BadgeManager.instance.requestNewBadges()
        }
    }

    /**
     * On success the removed-match event lets onUpdateUserStateEvent drop the row; a row still
     * marked new also lowers the newMatched badge, and the conversation is deleted by event. The
     * error callback is empty, so failures change nothing on screen.
     */
    private fun unMatch(userId: Int, isNew: Boolean) {
        ApiService.getApi()
            .unMatchedUsers(userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(null, {
                EventBusHelper.post(
                    UpdateUserStateEvent(
                        userId = userId.toString(),
                        removedMatch = true
                    )
                )
                if (isNew) {
                    // Assumes badge data is already loaded; a null value throws here. The count is
                    // decremented with no floor at zero, unlike deleteNewBadges.
                    val badge = BadgeManager.instance.badgeLiveData.value!!
                    badge.newMatched = badge.newMatched - 1
                    BadgeManager.instance.changeValueBadges(badge.newMatched, "matched")
                }
                EventBusHelper.post(DeleteConversationEvent(userId.toString()))
            }, {}))
    }


    /**
     * Does not call super; it only installs a freshly built empty view when the list came back
     * empty.
     */
    override fun onRequestFinish() {
        if (dataList.isEmpty()) {
            val view = createEmptyView()
            emptyView = view
            adapter.setEmptyView(view)
        }
    }


    //删除新 红点 badges
    private fun deleteNewBadges(idList: ArrayList<String>, updateItem: Boolean = true) {
        BadgeManager.instance.run {
            changeValueBadges(
                max((badgeLiveData.value?.newMatched ?: 0) - idList.size, 0),
                "matched"
            )
            deleteNewBadges(this@MatchesFragment, "matched", idList.joinToString(","))
        }
        if (!updateItem) {
            return
        }
        //删除避免重新请求列表
        val headerLayoutCount = adapter.headerLayoutCount
        // Rows are cleared locally, so the list need not be requested again.
        adapter.data.forEachIndexed { index, listUserEntity ->
            if (listUserEntity.isNew && idList.contains(listUserEntity.userId)) {
                listUserEntity.new = 0
                // Adapter positions include header views, so the data index is offset by the
                // header count; payload 0 asks for a partial rebind.
                adapter.notifyItemChanged(index + headerLayoutCount, 0)
            }
        }
    }

    /**
     * 在列表中插入一条 boost banner 数据
     */
    private fun addBoostBanner() {
        // Gold users never get the banner.
        if (UserManager.instance.user?.isGold == true) {
            return
        }
        //找出新增的数据的位置
        val pIndex = adapter.data.indexOf(boostBannerEntity)
        // Sizes below include the banner row itself. E.g. spanCount 2, size 5, banner at 4: it is
        // removed and reinserted at 2. With size equal to spanCount it counts as placed only at
        // spanCount minus 1.
        val spanCount = (rvList.layoutManager as GridLayoutManager).spanCount
        if (adapter.data.size > spanCount) {//大于预定的数量
            if (pIndex != spanCount) {//不是预期的位置需要删除重新添加
                if (pIndex != -1) {//已经存在的地方
                    deleteItem(pIndex)
                }
                addBoostBanner(spanCount)
            }
        } else if (adapter.data.size == spanCount) {//等于预定的数量
            if (pIndex != spanCount - 1) {
                if (pIndex != -1) {//已经添加到不正确的位置了 直接删掉
                    deleteItem(pIndex)
                }
                addBoostBanner(spanCount)
            }
        } else if (adapter.data.size > 1) {//比spanCount 小
            if (pIndex != adapter.data.size - 1) {
                if (pIndex != -1) {
                    deleteItem(pIndex)
                }
                addBoostBanner(adapter.data.size - 1)
            }
        } else if (adapter.data.size == 1) {//只有一个数据了
            if (pIndex != -1) {//已经在了 删掉
                deleteItem(pIndex)
            } else {//否则 添加
                addBoostBanner(1)
            }
        }
    }

    private fun addBoostBanner(insertPosition: Int) {
        // Inserts into adapter data at a data index, not counting headers.
        adapter.addData(insertPosition, boostBannerEntity)
    }

    internal fun sendWink(user: ListUserEntity, winkId: String) {
        // The current user's id falls back to an empty string when no user is loaded.
        ApiService.getApi()
            .sendWink(user.userId, UserManager.instance.user?.userId ?: "", null, winkId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                ToastUtils.textToast(string(com.ralrofen.common.R.string.wink_success), level = ToastUtils.TOAST_LEVEL_SUCCESS)
                // Assumes config data is loaded; the local wink counter rises so canWink reflects
                // the new count.
                ServiceConfigManager.instance.configLiveDate.value!!.curWinkCnt += 1
                user.let {
                    it.canWink = 0
                    // Clearing canWink and refreshing the row updates the wink button; the event
                    // tells other screens about the same user.
                    adapter.notifyItemChanged(adapter.getItemPosition(it) + adapter.headerLayoutCount)
                    EventBusHelper.post(UpdateUserStateEvent(userId = it.userId, canWink = 0))
                }
                // A boolean resource decides whether a successful wink may trigger the rate
                // prompt.
                if (boolean(com.ralrofen.common.R.bool.new_append_rate_rule)) {
                    showRateUsDialog("key_is_show_rate_in_wink")
                }
            }, {}, {}))
    }

    /**
     * 评分弹窗，只弹出一次
     */
    internal fun showRateUsDialog(form: String) {
        // The caller's string is the preference key, so each source gets its own once-only flag.
        val key = form
        val ratedUs = SharedPreferenceUtil.get(key, false)
        if (ratedUs) {
            return
        }
        RateUsDialog(requireContext()).show()
        // Marked as shown straight after showing, whatever the user does in the dialog.
        SharedPreferenceUtil.put(key, true)
    }

    private fun unHide() {
        // Passes this fragment along with the context to the hidden-profile dialog.
        CustomAlertDialog.getHiddenProfileDialog(requireContext(), this).show()
    }

    private fun checkEmpty() {
        // Restores the stored empty view and turns off refresh and load-more when no rows remain.
        if (adapter.data.isNullOrEmpty()) {
            adapter.setEmptyView(emptyView)
            //不能上拉加载更多
            setCanRefreshOrLoadMore(false)
        }
    }

    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // A new match cannot be patched in place, so page one is reloaded and nothing else runs.
        if (event.isMatched == 1) {
            httpRequest(1)
            return
        }
        //1.被拉黑了，我们的列表里包含此userId
        //2.需要更新new状态，我们的列表里包含此userId
        if (event.isBlocked == 1 && adapter.data.any { listUserEntity -> listUserEntity.userId == event.userId }
            || event.updateNewStatus && adapter.data.any { listUserEntity -> listUserEntity.userId == event.userId }) {
            deleteNewBadges(arrayListOf(event.userId), false)
        }
        if (adapter.data.isNullOrEmpty()) {
            checkEmpty()
            return
        }
        val position: Int = adapter.data.indexOfFirst {
            it.userId == event.userId
        }
        if (position < 0) {
            return
        }
        if (event.removedMatch || event.chatUnMatch) {

            // Removal first; if it leaves the banner at index 1 with more than two items, the
            // banner swaps with the next user. E.g. [A, B, banner, C] minus A gives [B, banner,
            // C], swapped to [B, C, banner].
            adapter.removeAt(position)
            if (position < 2 && adapter.data.size > 2 && adapter.data[1].userId == "-1") {
                //删除后交换位置
                Collections.swap(adapter.data, 2, 1)
                // The swap changed data directly, so the whole list is redrawn.
                adapter.notifyDataSetChanged()
            }

            deleteNewBadges(arrayListOf(event.userId), false)
        }

        if (event.rematch) {
            // Clearing the expired flag makes the row act as a live match again, so messaging
            // opens the chat instead of the more window.
            adapter.data[position].matchedExpired = 0
            adapter.notifyItemChanged(position + adapter.headerLayoutCount)
        }
        // The base handler runs after local changes, then emptiness is checked again.
        super.onUpdateUserStateEvent(event)
        checkEmpty()
    }

    /**
     * sku支付成功后自动刷新列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        // After a purchase the banner goes and the empty view is rebuilt.
        refreshUserState()
    }

    /**
     * 会员过期时自动刷新列表, true表示过期
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Only an actual expiry triggers the refresh.
        if (event.expired) {
            refreshUserState()
        }
    }

    private fun refreshUserState() {
        adapter.run {
            if (data.contains(boostBannerEntity)) {
                // Data is changed directly, so the whole list is redrawn.
                data.remove(boostBannerEntity)
                notifyDataSetChanged()
            }
            val view = createEmptyView()
            this@MatchesFragment.emptyView = view
            setEmptyView(view)
        }
    }

    /**
     * 匹配用户发送消息成功后，从匹配列表中移除该用户，不需要重新请求接口
     * @param event 发送消息成功事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMatchUserSendMessageSuccessEvent(event: MatchUserSendMessageSuccessEvent) {
        // Only events with realChat equal to 1 remove the match.
        if (event.realChat != 1) {
            return
        }
        var match: ListUserEntity? = null
        //找到发送了消息的匹配用户
        for (userEntity in adapter.data) {
            if (userEntity.userId == event.userId) {
                match = userEntity
                break
            }
        }
        if (match != null) {
            adapter.remove(match)
            // Assumes badge data is loaded; the matched-without-chat total falls by one and is
            // pushed under the "matched" key.
            val badge = BadgeManager.instance.badgeLiveData.value!!
            badge.matchedWithoutChattedTotal = badge.matchedWithoutChattedTotal - 1
            BadgeManager.instance.changeValueBadges(badge.matchedWithoutChattedTotal, "matched")
        }
        checkEmpty()
    }

    /**
     * gold 用户重新匹配对方，否则跳转升级页
     * @param userEntity 匹配用户
     */
    private fun actionRematch(userEntity: ListUserEntity) {
        // Gold users rematch on the server, and the posted rematch event clears the expired flag
        // on the row; others are sent to the upgrade page with the match's gender and avatar.
        if (UserManager.instance.user?.isGold == true) {
            ApiService.getApi()
                .rematch(userEntity.userId.toString())
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(null, {
                    EventBusHelper.post(UpdateUserStateEvent(userId = userEntity.userId, rematch = true))
                }, {}))
        } else {
            goUpgrade(
                "PAYMENT_BANNER_INDEX_REMATCH",
                userEntity.gender,
                userEntity.avatar,
                "User_Profile_Page_View"
            )
        }
    }
}
