/*
 * Shows the users the current user has liked, loading pages through BaseListFragment's hooks with
 * getLikedUsers(pageNum, type = 1) and rendering them in a MultiTemplateAdapter that mixes a
 * boost-banner provider and a liked-user row provider under a tip header. Row callbacks lead into
 * the wink, message and unlike flows, and each flow checks block, hidden and verify state before
 * any network call. Network successes change the adapter's data in place and notify it. EventBus
 * payment and premium-expiry events drop the banner, while user-state events remove rows and move
 * the banner. The banner is one shared entity with userId "-1", and click handling and reordering
 * recognise it by that id.
 */
package com.ralrofen.contact.ui.like

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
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
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goChat
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.LottieNameUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.contact.R
import com.ralrofen.contact.common.MultiTemplateAdapter
import com.ralrofen.contact.ui.like.adapter.BoostBannerItemAdapter
import com.ralrofen.contact.ui.like.adapter.CommonMyLikesAdapter
import com.ralrofen.contact.ui.like.viewmodel.TabIndexChangedViewModel
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import io.reactivex.Flowable
import java.util.Collections
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 我喜欢了列表
 */
class MyLikesFragment : BaseListFragment<ListUserEntity>() {

    /**
     * Set in createAdapter and registered as the row provider of the multi-template adapter.
     */
    private var likesAdapter: CommonMyLikesAdapter? = null

    /**
     * Kept in a field so the clickable span inside its own text can dismiss it.
     */
    private var winkUpgradeDialog: CustomAlertDialog? = null
    /**
     * Only the latest unlike confirmation is tracked, so a tab change or a new confirmation can
     * dismiss the one on screen.
     */
    private var cancelDlg: CustomAlertDialog? = null

    /**
     * A single placeholder row. contains/remove in refreshUserState and addBoostBanner match this
     * exact instance, and its "-1" id is what item clicks and onUpdateUserStateEvent test.
     */
    private val boostBannerEntity = ListUserEntity(userId = "-1")

    /**
     * Scoped to the activity, so tab switches made by sibling screens under the same activity
     * reach this fragment.
     */
    private val indexChangedViewModel by activityViewModels<TabIndexChangedViewModel>()

    override fun getLayoutResId() = R.layout.contact_my_like_fragment

    override fun initListView() {
        arguments
        rvList.setHasFixedSize(true)

        // This closes the unlike confirmation when the tab index changes, so the dialog does not
        // stay over another tab.
        indexChangedViewModel.indexChanged.observe(viewLifecycleOwner) {
            if (cancelDlg?.isShowing == true) {
                cancelDlg?.dismiss()
            }
        }
    }

    /**
     * Builds one adapter that holds two item providers: the boost banner and the liked-user rows,
     * whose wink, message and unlike callbacks are wired here. A text header sits above them and
     * one click handler serves both row kinds.
     */
    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> {
        val baseQuickAdapter = MultiTemplateAdapter()

        // 加强
        baseQuickAdapter.addItemProvider(BoostBannerItemAdapter())
        // The wink callback branches on isCanSendWink: allowed users go through needVerify before
        // the wink flow, and the rest get the upgrade prompt.
        likesAdapter =
            CommonMyLikesAdapter({ listUserEntity: ListUserEntity ->
                if (listUserEntity.isCanSendWink) {
                    baseQuickAdapter.context.needVerify { wink(listUserEntity) }
                } else {
                    showWinkUpgradeDialog()
                }
            }, sendMsg, { listUserEntity ->
                showUnLikeWindow(listUserEntity)
            })
        // likesAdapter was assigned just above, so it is non-null at this point.
        baseQuickAdapter.addItemProvider(likesAdapter!!)
        // This header shifts every adapter position by headerLayoutCount, which sendWink adds back
        // when it notifies a changed row.
        baseQuickAdapter.addHeaderView(
            (UIHelper.inflate(activity, R.layout.header_upgrade_about_you) as TextView).apply {
                text = string(R.string.my_likes_head_tip)
            }
        )
        baseQuickAdapter.setOnItemClickListener { _, _, position ->
            val listUserEntity = adapter.getItem(position)
            // The banner placeholder opens the upgrade page instead of a profile.
            if (listUserEntity.userId == "-1") {
                goUpgrade("PAYMENT_BANNER_INDEX_BOOST")
            } else {
                // Hidden or blocking users get a toast and no profile page.
                if (listUserEntity.isHideProfile || listUserEntity.isBlockedMe) {
                    ToastUtils.textToast(string(com.ralrofen.common.R.string.this_user_is_hidden))
                } else {
                    goProfile(listUserEntity, pageFrom = "My_Likes")
                }
            }
        }
        return baseQuickAdapter
    }

    /**
     * Opens a one-item sheet whose only action leads to the unlike confirmation in
     * showUnLikeDialog.
     */
    private fun showUnLikeWindow(
        item: ListUserEntity
    ) {
        var context = requireActivity()
        val dialog = MoreDialog.Builder(context).addItem(
            Pair(
                MoreDialog.Item(
                    com.ralrofen.common.R.drawable.ic_delete,
                    string(com.ralrofen.common.R.string.label_un_like)
                )
            ) {
                showUnLikeDialog(item)
            }
        ).cancelButton()
            .build()
        // The soft keyboard is hidden before the sheet appears so it does not cover it.
        hiddenInputMethod()
        if (dialog.isShowing) {
            return
        }
        dialog.show()
    }

    /**
     * Replaces any confirmation still on screen, so only one is shown and tracked in cancelDlg.
     */
    private fun showUnLikeDialog(
        it: ListUserEntity
    ) {
        cancelDlg?.run {
            if (isShowing) {
                dismiss()
            }
        }

        // The row is looked up again when YES is pressed, because the list may have changed while
        // the dialog was open. If indexOf gives -1, the row is gone and no request is sent.
        cancelDlg = CustomAlertDialog(
            requireContext(),
            title = getString(com.ralrofen.common.R.string.want_to_unlike_user),
            leftText = getString(com.ralrofen.common.R.string.label_cancel),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                val position: Int = adapter.data.indexOf(it)
                if (position > -1) {
                    cancelLike(it.userId, position)
                }
            }
        )
        cancelDlg!!.show()
    }

    /**
     * Builds a tip in which the upgrade-button wording is bold, underlined and clickable. This
     * needs that wording to appear verbatim in the tip text: for a tip "Upgrade now to send winks"
     * with button text "Upgrade now", start is 0 and the spans cover 0 to 11.
     */
    private fun showWinkUpgradeDialog() {
        val upgradeBtnText = string(com.ralrofen.common.R.string.label_wink_upgrade_now)
        val text = string(com.ralrofen.common.R.string.label_wink_upgrade_tip)
        val tipText: SpannableString = SpannableString(text)
        val start = text.indexOf(upgradeBtnText, ignoreCase = false)
        tipText.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            (start + upgradeBtnText.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Tapping the span opens the upgrade page and closes this dialog through the field set
        // below.
        tipText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                goUpgrade(onArrival = {})
                winkUpgradeDialog?.dismiss()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = true
            }
        }, start, (start + upgradeBtnText.length), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // Only a cancel button is given. The upgrade action lives in the span, so the content is
        // passed as pan with contentNeedPan.
        winkUpgradeDialog = CustomAlertDialog(
            requireContext(),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            pan = tipText,
            contentNeedPan = true,
            leftBtnColor = com.ralrofen.common.R.color.color_666666
        )
        winkUpgradeDialog?.show()
    }

    override fun createLayoutManager() = LinearLayoutManager(requireContext())

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        // pageNum comes from BaseListFragment, which advances it across loads.
        return ApiService.api.getLikedUsers(pageNum, type = 1)
    }

    override fun onRequestFinish() {
    }

    /**
     * Builds the empty state. The hide_spark_tab flag picks both the wording and the tab the
     * button opens, so the text and the destination always match.
     */
    override fun createEmptyView(): View {
        val rootView = UIHelper.inflate(context, R.layout.layout_match_empty_view)
        val bottomText = rootView.findViewById<TextView>(R.id.tv_black)
        val anim = rootView.findViewById<LottieAnimationView>(R.id.ivEmpty)
        anim.setAnimation(LottieNameUtils.EMPTY_LIKE)
        rootView.findViewById<TextView>(R.id.tv_empty_view_title)
            .text = getString(R.string.empty_label_my_like_title)

        if (boolean(com.ralrofen.common.R.bool.hide_spark_tab)) {
            bottomText.text = getString(R.string.try_out_discover)
            rootView.findViewById<TextView>(R.id.tv_empty_view_message)
                .text = getString(R.string.empty_label_my_like_tip_no_spark)
        } else {
            bottomText.text = getString(R.string.try_out_spark)
            rootView.findViewById<TextView>(R.id.tv_empty_view_message)
                .text = getString(R.string.empty_label_my_like_tip)
        }
        // The second button is hidden, leaving only the bottom one.
        rootView.findViewById<TextView>(R.id.tv_white).invisible(true)
        // Opens the main tab, then sets PageManger's main and sub page values. With hide_spark_tab
        // set the sub page is browse, otherwise spark.
        bottomText.click {
            ("/main/mainTab").go()
            PageManger.getInstance().mainPage.value = "/discover/tabDiscover"
            if (boolean(com.ralrofen.common.R.bool.hide_spark_tab)) {
                PageManger.getInstance().subPage.value = "/discover/browse"
            } else {
                PageManger.getInstance().subPage.value = "/spark/spark"
            }
        }
        return rootView
    }

    /**
     * Shows the hidden-profile dialog, passing this fragment as its host.
     */
    private fun unHide() {
        CustomAlertDialog.getHiddenProfileDialog(requireContext(), this).show()
    }

    /**
     * Wink一个用户
     */
    private fun sendWink(user: ListUserEntity, winkId: String) {
        // Sends the wink with the current user's id as sender, falling back to an empty id when no
        // user is loaded.
        ApiService.api
            .sendWink(user.userId, UserManager.getInstance().user?.userId ?: "", null, winkId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        ToastUtils.textToast(
                            string(com.ralrofen.common.R.string.wink_success),
                            level = ToastUtils.TOAST_LEVEL_SUCCESS
                        )
                        // Increments the cached curWinkCnt by one after each successful wink. The
                        // !! means the service config must already be loaded here.
                        val config = ServiceConfigManager.getInstance().configLiveDate.value!!
                        config.curWinkCnt = config.curWinkCnt + 1
                        // Clearing canWink redraws the row as already winked. getItemPosition is a
                        // data index, so the header count is added: data index 3 under one header
                        // notifies adapter item 4.
                        user.canWink = 0
                        adapter.notifyItemChanged(adapter.getItemPosition(user) + adapter.headerLayoutCount)
                        // Broadcasts the new wink state so other screens showing this user can
                        // update.
                        EventBusHelper.post(UpdateUserStateEvent(user.userId, canWink = 0))
                        // When the new rate rule is on, the rate prompt shows at most once for the
                        // wink key.
                        if (boolean(com.ralrofen.common.R.bool.new_append_rate_rule)) {
                            showRateUsDialog("key_is_show_rate_in_wink")
                        }
                    },
                    {},
                    {}
                )
            )
    }

    /**
     * The form string is the preference key. It is set to true after the first display, so each
     * key prompts only once.
     */
    private fun showRateUsDialog(form: String) {
        if (!SharedPreferenceUtil.get(form, false)) {
            RateUsDialog(requireContext()).show()
            SharedPreferenceUtil.put(form, true)
        }
    }

    /**
     * After a successful payment the upgrade banner no longer applies, so it is removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) fun onEvent(event: PaySuccessEvent) {
        refreshUserState()
    }

    /**
     * Only an expiry with expired = true causes a refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) fun onExpireEvent(event: PremiumExpireEvent) {
        if (event.expired) {
            refreshUserState()
        }
    }

    /**
     * Removes the banner placeholder if it is present and redraws the whole list. A list without
     * the banner is left untouched.
     */
    private fun refreshUserState() {
        adapter.data.run {
            if (contains(boostBannerEntity)) {
                remove(boostBannerEntity)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * 取消喜欢
     */
    private fun cancelLike(userId: String, position: Int) {
        // On success the row is found again by userId rather than by the index given earlier,
        // because rows may have moved while the request ran.
        ApiService.api
            .cancelLikeUser(userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        val currentPosition = adapter.data.indexOfFirst { it.userId == userId }
                        if (currentPosition > -1) {
                            adapter.removeAt(currentPosition)
                        }
                        // With a single row left, the whole list is redrawn instead of relying on
                        // the removal animation alone.
                        if (adapter.data.size == 1) {
                            adapter.notifyDataSetChanged()
                        }
                        // 下拉出空页面
                        if (adapter.data.isEmpty()) {
                            // An empty list triggers a pull-to-refresh, and the reload then shows
                            // the empty view.
                            srlContent.autoRefresh()
                        }
                    },
                    {},
                    {}
                )
            )
    }

    /**
     * 添加加强 Banner
     */
    private fun addBoostBanner() {
        // 如果黄金用户则不显示加强权益
        val user = UserManager.getInstance().user
        // Gold users never get the boost banner.
        if (user?.isGold == true) {
            return
        }
        val layoutManager = rvList.layoutManager as GridLayoutManager
        val spanCount = layoutManager.spanCount
        val dataSize = adapter.data.size
        // 先删除
        if (adapter.data.contains(boostBannerEntity)) {
            adapter.remove(boostBannerEntity)
        }
        when {
            // 数据集数量大于等于spanCount,插入到第span+1位
            dataSize >= spanCount -> {
                addBoostBanner(spanCount)
            }
            // 数据集数量大于等于1,插入到尾部
            dataSize >= 1 -> {
                // 插入到下标为data.size的位置,即插入到最后
                addBoostBanner(dataSize)
            }
        }
    }

    private fun addBoostBanner(insertPosition: Int) {
        adapter.addData(insertPosition, boostBannerEntity)
    }

    /**
     * On removedMatch the matching row is dropped. If it was one of the first two rows and the
     * banner now sits at index 1 with more than two rows, the banner moves down one: [A, B,
     * banner, C] minus A gives [B, banner, C], which becomes [B, C, banner]. The base class then
     * handles the event as well.
     */
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        val itemIndex = adapter.data.indexOfFirst { it.userId == event.userId }
        if (itemIndex < 0) {
            return
        }
        if (event.removedMatch) {
            adapter.removeAt(itemIndex)
            if (itemIndex < 2) {
                // 如果有权益置顶模块
                if (adapter.data.size > 2 &&
                    adapter.data[1].userId == "-1"
                ) {
                    Collections.swap(adapter.data, 2, 1)
                    adapter.notifyDataSetChanged()
                }
            }
        }
        super.onUpdateUserStateEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // Logs a page view on every resume, not only the first.
        AnalysisHelper.logEvent("Spark_My_Likes_Page_View")
    }

    /**
     * Checks run in order: blocked users are refused first, then hidden profiles. Only then does
     * chat open, behind needVerify.
     */
    private val sendMsg: (ListUserEntity) -> Unit = { tUser ->
        AnalysisHelper.logEvent("Spark_My_Likes_Message")
        if (tUser.isBlockedMe) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.the_user_is_not_available_recently))
        } else if (tUser.isHideProfile) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.this_user_is_hidden))
        } else {
            context.needVerify {
                tUser.goChat(source = "My_Likes")
            }
        }
    }

    /**
     * The first matching condition wins: blocked, hidden target, VerifyDialog.shouldShow, wink
     * limit reached, then the current user hiding their profile from this user. Only when none
     * applies is a wink sent. When shouldShow returns true, nothing more runs here.
     */
    private val wink: (ListUserEntity) -> Unit = { user ->
        AnalysisHelper.logEvent("Spark_My_Likes_Wink")
        when {
            user.isBlockedMe -> {
                ToastUtils.textToast(string(com.ralrofen.common.R.string.the_user_is_not_available_recently))
            }
            user.isHideProfile -> {
                CustomAlertDialog.getHiddenProfileDialog(requireContext())
                    .show()
            }
            VerifyDialog.shouldShow(requireContext(), user) -> {
            }
            !ServiceConfigManager.getInstance().canWink() -> {
                WinkLimitDialog(requireContext(), user.username.uppercase(), WinkLimitDialog.TYPE_WINK).show()
            }
            UserManager.getInstance().user?.isHideProfileForUser(user) == true -> {
                unHide()
            }
            else -> {
                val key_default = ""
                // The stored wink choice is read, and UserHelper.userWinkReChose decides whether
                // the user must pick again in WinkDialog or the stored id is sent directly.
                var winkId = SharedPreferenceUtil.get(KEY_WINK, key_default)
                if (UserHelper.userWinkReChose(user, winkId))
                    // The dialog's callback sends whichever wink id the user selects.
                    WinkDialog(
                        requireContext(),
                        user,
                        { selectedWinkId -> sendWink(user, selectedWinkId) },
                        childFragmentManager,
                        lifecycle
                    ).show()
                else
                    sendWink(user, winkId)
            }
        }
    }

}
