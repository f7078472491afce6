/*
 * Runs the swipe-card screen: a SwipeFlingView stacks ListUserEntity cards from a view model
 * shared with the parent fragment, and this fragment turns swipes and button taps into like, pass
 * and rewind requests. Pages from the view model go through addSpecialCard, which appends them and
 * may insert a "likes me" card and a dating-gallery card, both with placeholder ids that
 * isRealUser rejects. Each swipe asks canSwipeRight or canSwipeLeft first; the exit callbacks then
 * call doAction, which updates counters and tips and sends the API request. UpdateUserStateEvent
 * lets other screens move the top card, with isSelectByOtherPlace keeping such moves from sending
 * a second request.
 */
package fragment

import adapter.SwipeCardAdapter
import android.app.Dialog
import android.content.res.Configuration
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.ralrofen.common.action.VerifyFactor
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.ContactBoostDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EarnFeedBackBonusDialog
import com.ralrofen.common.dialog.MatchDialog
import com.ralrofen.common.dialog.UpdateNotificationDialog
import com.ralrofen.common.dialog.VerifyDialog
import com.ralrofen.common.dialog.WinkLimitDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.guide.GuideHelper
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.manager.NotificationManager
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.manager.showedToday
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.spark.R
import com.ralrofen.common.R as CommonR
import guide.SwipeCardLeftGuide
import guide.SwipeCardRightGuide
import guide.TapCardProfileGuide
import java.util.Locale
import model.SparkViewModel
import net.SparkApiService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import widget.CardLikeTipPop
import widget.MissMatchPop
import widget.swipeFlingView.SwipeFlingView

class CardFragment : BaseFragment() {

    private val sfvCard: SwipeFlingView by bind(R.id.sfvCard)

    private val ivVideo: ImageView by bind(R.id.iv_video)
    private val ivLike: ImageView by bind(R.id.ivLike)
    private val ivDislike: ImageView by bind(R.id.ivDislike)
    private val ivRecall: ImageView by bind(R.id.ivRecall)
    private val vAction: View by bind(R.id.vAction)
    private val tvRecallTop: TextView by bind(R.id.tvRecallTop)
    private val tvBoostTip: View by bind(R.id.tvBoostTip)
    private val cpvBoostTime: CircleProgressView by bind(R.id.cpv_time)
    private val ivBoost: ImageView by bind(R.id.ivBoost)

    private val ivScrollLike: ImageView by bind(R.id.ivScrollLike)
    private val ivScrollDislike: ImageView by bind(R.id.ivScrollDislike)

    // The view model is shared with the parent fragment
    private val sparkViewModel: SparkViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )

    /**
     * Every card index in this class points into this list, and the adapter is built from it;
     * addSpecialCard calls notifyDataSetChanged after changing it, and any other change here needs
     * the same call so the stack matches the data.
     */
    private val cardDataList: MutableList<ListUserEntity> = mutableListOf()
    private val swipeAdapter: SwipeCardAdapter by lazy {
        SwipeCardAdapter(requireContext(), cardDataList)
    }

    /**
     * Built on first use and then reused, so repeated prompts during one drag show the same dialog
     * object.
     */
    private val hiddenDialog: Dialog by lazy {
        CustomAlertDialog.getHiddenProfileDialog(requireContext())
    }

    /**
     * Read once from a boolean resource; it picks the video button over the boost controls in
     * initView.
     */
    private val needVideo by lazy {
        boolean(CommonR.bool.spark_need_video)
    }

    /**
     * Keeps the dating-gallery card to at most one insertion for this fragment, even though
     * addSpecialCard runs for every loaded page.
     */
    private var hasInserted: Boolean = false
    /**
     * Index at which the dating-gallery card goes; set in initView from the view model's pastNum
     * and not changed after that.
     */
    private var insertOffset = -1

    /**
     * Sizes used by changeActionButtonSize: the like and dislike buttons start at
     * actionButtonOriginalSize and grow by at most actionButtonExpandSize as a drag reaches full
     * progress.
     */
    private val actionButtonOriginalSize = 60.dp
    private val actionButtonExpandSize = 6.dp
    private var actionButtonMaxMargin = 0.dp
    private val actionButtonOriginalMargin = (-80).dp

    private val actionScrollButtonOriginalSize = 80.dp
    private val actionScrollButtonExpandSize = 20.dp

    /**
     * Right swipes made today; doAction raises it on each like, and onPause writes it to
     * preferences.
     */
    var swipeRightCount: Int

    // The right-swipe counter is kept per day
    init {
        // The stored count is used only when the stored timestamp falls on today. Otherwise the
        // count is reset to 0 and the timestamp is set to now. The timestamp is written only on a
        // reset, so it marks the day the count started, not the last swipe.
        val lastSwipeTime = SharedPreferenceUtil["key_card_swipe_time", 0L]!!
        if (lastSwipeTime != 0L && DateUtils.isToday(lastSwipeTime)) {
            swipeRightCount = SharedPreferenceUtil["key_card_swipe_right_times", 0]!!
        } else {
            swipeRightCount = 0
            SharedPreferenceUtil.put("key_card_swipe_time", System.currentTimeMillis())
            SharedPreferenceUtil.put("key_card_swipe_right_times", swipeRightCount)
        }
    }

    /**
     * User ids whose request is still in flight; like ids are removed again in doAction's success
     * and error callbacks.
     */
    private var tmpWaitDisLikeList: MutableList<String> = mutableListOf()
    private var tmpWaitLikeList = mutableListOf<String>()

    /**
     * Read once when the fragment is built, so a later change to the user's status does not reach
     * the feedback-bonus check in the exit callbacks.
     */
    private var status: Int? = UserManager.instance.user?.status

    override fun getLayoutResId(): Int {
        return R.layout.fragment_card
    }

    /**
     * Registers for events, wires the card view and its listeners, observes the card list, and
     * sets up the action buttons. The event registration is undone in onDestroy.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)

        // vAction gets a handler that does nothing; onTopCardViewFinish shows it only while a
        // placeholder card is on top.
        vAction.click {}
        sfvCard.adapter = swipeAdapter
        // A tap opens a profile only for real users, so the "likes me" and dating-gallery cards do
        // nothing here.
        sfvCard.setOnItemClickListener(
            SwipeFlingView.OnItemClickListener { itemPosition, dataObject ->
                Flog.e("itemPosition=$itemPosition")
                val userEntity = cardDataList[itemPosition]
                if (isRealUser(userEntity.userId)) {
                    Flog.e("chat fragment room id-spark: ${userEntity.roomId}")
                    goProfile(userEntity, pageFrom = "Spark")

                    AnalysisHelper.logEvent("Discover_Spark_Photo_User_profile")
                }
            })
        sfvCard.setOnSwipeFlingListener(onFlingListener)
        actionButtonMaxMargin = (ScreenUtil.getScreenWidth() / 2 - actionScrollButtonOriginalSize).toFloat()
        // Worked example: with pastNum 5 the gallery card goes to index 15; with pastNum 25 the
        // offset is -5, which fails the range check in addSpecialCard, so no gallery card is
        // inserted.
        insertOffset = 20 - sparkViewModel.pastNum

        // Each new page from the view model is appended to the stack, then the first-run guide is
        // checked.
        sparkViewModel.cardList.observe(this, Observer {
            addSpecialCard(it)
            checkShowGuide(true)
        })

        // A hidden user with a non-gold signed-in user gets the hidden dialog. A null user skips
        // that branch, because isGold() == false is false for null, and then canSwipeRight refuses
        // the swipe. An allowed swipe is done inside needVerify, which runs the selection as its
        // callback.
        ivLike.click {
            if (isHide()) {
                if (UserManager.instance.user?.isGold() == false) {
                    showHiddenDialog()
                    return@click
                }
            }
            if (!canSwipeRight()) return@click
            needVerify(context) {
                sfvCard.selectRight(true)
            }
        }

        // Same gate as the like button, but using canSwipeLeft, which also refuses while a
        // selection animation is running.
        ivDislike.click {
            if (isHide()) {
                if (UserManager.instance.user?.isGold() == false) {
                    showHiddenDialog()
                    return@click
                }
            }

            if (!canSwipeLeft()) return@click
            needVerify(context) {
                sfvCard.selectLeft(true)
            }
        }

        // The non-null assertion on the user means this tap needs a signed-in user. Non-gold users
        // go to the upgrade page; gold users bring the last card back and send a recall for the
        // last passed user.
        ivRecall.click {
            if (!UserManager.instance.user!!.isGold()) {
                goUpgrade("PAYMENT_BANNER_INDEX_SPARK", eventName = "Spark_rewind")
                return@click
            }

            sfvCard.selectComeBackCard(true)
            // lastDisLikeUser is set only by a left exit of a real user and cleared by any right
            // exit, so a rewind after a like sends no recall.
            CardDataManger.instance.lastDisLikeUser?.let {
                doAction(ACTION_TYPE_RECALL, it)
            }
        }

        // The boost controls stay hidden in both branches; only the video button depends on
        // needVideo.
        if (needVideo) {
            initVideo()
            ivVideo.visible()
            cpvBoostTime.gone()
            ivBoost.gone()
            tvBoostTip.gone()
        } else {
            ivVideo.gone()
            cpvBoostTime.gone()
            ivBoost.gone()
            tvBoostTip.gone()
        }
        // Observed for this fragment's lifecycle, like the card list.
        addHalfPriceListener()
    }

    private fun showGuidePopup() {
        // Waits 400 ms before showing the guide. If the fragment is not resumed by then,
        // shouldShowGuide is set so that onResume tries again.
        LifecycleHandler(this).postDelayed({
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                activity?.let {
                    GuideHelper.with(it)
                        .withLifecycle(this)
                        .addProvider(SwipeCardLeftGuide(null))
                        .addProvider(SwipeCardRightGuide(null))
                        .addProvider(TapCardProfileGuide(null))
                        .setAllDoneCallback {
                        }
                        .show()
                    // Cleared only after a successful show, so a deferred guide is retried on each
                    // resume until it is shown.
                    shouldShowGuide = false
                }
            } else
                shouldShowGuide = true
        }, 400)
    }

    /**
     * Set when the delayed guide could not be shown because the fragment was not resumed; checked
     * in onResume.
     */
    private var shouldShowGuide = false

    /**
     * Grows a round button with drag progress past a dead zone of 0.1 in its own direction.
     * Example: progress 0.5 on the like side adds half of actionButtonExpandSize to both sides of
     * the button, while progress 0.05 adds nothing. The opposite button keeps its base size
     * because its direction test fails.
     */
    private fun changeActionButtonSize(view: View, scrollProgressPercent: Float, isPositive: Boolean) {
        var margin = 0
        if (isPositive) {
            if (scrollProgressPercent > 0.1) {
                margin = Math.abs(actionButtonExpandSize * scrollProgressPercent).toInt()
            }
        } else {
            if (scrollProgressPercent < -0.1) {
                margin = Math.abs(actionButtonExpandSize * scrollProgressPercent).toInt()
            }
        }
        val layoutParams = view.layoutParams
        layoutParams.width = (actionButtonOriginalSize + margin).toInt()
        layoutParams.height = (actionButtonOriginalSize + margin).toInt()
        view.layoutParams = layoutParams
    }

    private fun changeActionButtonLocation(view: View, scrollProgressPercent: Float, isPositive: Boolean) {
        if (!isRealUser(cardDataList[sfvCard.curPositon].userId)) {
            return
        }
        val layoutParams = view.layoutParams
        layoutParams as ViewGroup.MarginLayoutParams
        var margin = 0
        if (isPositive) {
            if (scrollProgressPercent > 0.15) {
                margin = Math.abs(actionScrollButtonExpandSize * scrollProgressPercent).toInt()
            }
        } else {
            if (scrollProgressPercent < -0.15) {
                margin = Math.abs(actionScrollButtonExpandSize * scrollProgressPercent).toInt()
            }
        }
        if (isPositive) {
            layoutParams.rightMargin = (if (scrollProgressPercent < 0.15) {
                actionButtonOriginalMargin
            } else {
                Math.abs(actionButtonMaxMargin * scrollProgressPercent)
            }).toInt()
        } else {
            layoutParams.leftMargin = (if (scrollProgressPercent > -0.15) {
                actionButtonOriginalMargin
            } else {
                Math.abs(actionButtonMaxMargin * scrollProgressPercent)
            }).toInt()
        }
        layoutParams.width = (actionScrollButtonOriginalSize + margin).toInt()
        layoutParams.height = (actionScrollButtonOriginalSize + margin).toInt()
        view.layoutParams = layoutParams
    }

    /**
     * Callbacks from the card view. The two can...Exit checks decide whether a fling may complete.
     * The exit callbacks send the like or pass request, and onPreCardExit resets the buttons
     * before a card leaves.
     */
    private val onFlingListener = object : SwipeFlingView.OnSwipeFlingListener {
        override fun canLeftCardExit(): Boolean {
            return canSwipeLeft()
        }

        override fun canRightCardExit(): Boolean {
            return canSwipeRight()
        }

        // Marks the view model empty when the adapter runs out of cards.
        override fun onAdapterEmpty() {
            sparkViewModel.state = SparkViewModel.STATE_EMPTY
        }

        // Cards deeper in the stack get a different info background
        override fun setChildView(childView: View, pos: Int, childCount: Int) {
            // Cards without a view_layer child are left as they are.
            val viewLayer: View = childView.findViewById(R.id.view_layer) ?: return
            // Counts from the end of the child list. Example: with four children, child 0 becomes
            // 4 and gets the last_1 background, child 1 becomes 3 and gets last_2, and children 2
            // and 3 become 2 and 1 and get the normal background.
            val pos = childCount - pos
            if (pos <= 2) {
                viewLayer.background = drawable(R.drawable.shape_spark_item_info_bg)
            } else if (pos == 3) {
                viewLayer.background = drawable(R.drawable.shape_spark_item_info_last_2_bg)
            } else if (pos == 4) {
                viewLayer.background = drawable(R.drawable.shape_spark_item_info_last_1_bg)
            }
        }

        // Runs when a new card settles on top. A placeholder card on top shows vAction and hides
        // the rewind tip. Seeing the "likes me" card is recorded in CardDataManger, and seeing the
        // dating-gallery card sets a preference; that preference keeps addSpecialCard from
        // inserting the gallery card again.
        override fun onTopCardViewFinish() {
            val userId = cardDataList[sfvCard.curPositon].userId
            vAction.visible(!isRealUser(userId))
            if (vAction.visibility == View.VISIBLE) {
                tvRecallTop.gone()
            }

            if (userId == CARD_USER_ID_LIKES_ME) {
                CardDataManger.instance.showedLikesMe(true)
                AnalysisHelper.logEvent("Discover_Spark_Likes_me_View")
            } else if (userId == CARD_USER_ID_DATING_GALLERY) {
                SharedPreferenceUtil.put("key_has_showed_dating_gallery", true)
            }
        }

        // Fades the stamp icons on the dragged card and, for finger drags only, resizes and dims
        // the bottom buttons.
        override fun onScroll(selectedView: View, scrollProgressPercent: Float, triggerByTouchMove: Boolean) {
            Flog.e("scrollProgressPercent=$scrollProgressPercent")
            val likeIcon: ImageView? = selectedView.findViewById(R.id.ivLike)
            val disIcon: ImageView? = selectedView.findViewById(R.id.ivDislike)

            // Example: progress 0.4 gives the like stamp alpha 102 and the dislike stamp alpha 0;
            // both stay at 0 inside the 0.1 dead zone.
            likeIcon?.imageAlpha = if (scrollProgressPercent > 0.1) {
                Math.abs(255 * scrollProgressPercent).toInt()} else 0
            disIcon?.imageAlpha = if (scrollProgressPercent < -0.1) {
                Math.abs(255 * scrollProgressPercent).toInt()} else 0

            if (triggerByTouchMove) {
                changeActionButtonSize(ivLike, scrollProgressPercent, true)
                changeActionButtonSize(ivDislike, scrollProgressPercent, false)

                // The button on the side away from the drag dims to at most a third of full alpha.
                // Example: progress 0.4 gives the dislike button (255 * 0.6) / 3 = 51, while the
                // like button stays at 255.
                ivDislike.imageAlpha =
                    if (scrollProgressPercent > 0) {
                        (255 * (1 - Math.abs(scrollProgressPercent)) / 3).toInt()
                    } else 255
                ivLike.imageAlpha =
                    if (scrollProgressPercent < 0) {
                        (255 * (1 - Math.abs(scrollProgressPercent)) / 3).toInt()
                    } else 255
            }

            // Dragging a hidden user's card past the dead zone prompts non-gold users, but only
            // while the fragment is resumed.
            if (Math.abs(scrollProgressPercent) > 0.1 && isHide()) {
                UserManager.instance.user?.let {
                    if (!it.isGold() && lifecycle.currentState == Lifecycle.State.RESUMED)
                        showHiddenDialog()
                }
            }
        }

        // Sends a like for the card that left and, in one app variant, may show the feedback-bonus
        // dialog.
        override fun onRightCardExit(view: View, index: Int, triggerByTouchMove: Boolean) {
            // A right exit started by onUpdateUserStateEvent has already been handled elsewhere.
            // The flag is cleared and no like request is sent.
            if (isSelectByOtherPlace) {
                isSelectByOtherPlace = !isSelectByOtherPlace
                return
            }
            Flog.e("onRightCardExit=$index")
            // Larger indices are ignored. The code reads cardDataList[index - 1] as the card that
            // left and cardDataList[index], when it exists, as the new top card.
            if (index > cardDataList.size) {
                return
            }
            val userId = cardDataList[index - 1].userId
            if (index < cardDataList.size) {
                SharedPreferenceUtil.put("KEY_CURRENT_CARD_USER_ID", cardDataList[index].userId)
            }
            // Any right exit ends the chance to rewind a pass, so the recall button has no user to
            // send.
            CardDataManger.instance.lastDisLikeUser = null
            if (isRealUser(userId)) {
                doAction(ACTION_TYPE_LIKE, cardDataList[index - 1])
            }
            // The dialog needs the is_owd_app flag, index 2, the status read at construction equal
            // to 1, a non-gold user, and no stored flag. The flag is stored before the dialog is
            // shown, so it appears at most once for that key.
            if (boolean(CommonR.bool.is_owd_app)) {
                val curUser = UserManager.instance.user
                if (index == 2 && status == 1 && curUser != null && !curUser.isGold()) {
                    val key = "KEY_SHOW_FEEDBACK_BONUS_DIALOG(user_id)"
                    val isShow = SharedPreferenceUtil.get(key, false)!!
                    if (!isShow) {
                        AnalysisHelper.logEvent("Spark_FeedbackBonus_Popup_Show")
                        SharedPreferenceUtil.put(key, true)
                        showFeedbackBonusDialog()
                    }
                }
            }
        }

        // Mirrors onRightCardExit, but records the passed user so the rewind button can recall it,
        // and sends a pass request.
        override fun onLeftCardExit(view: View, index: Int, triggerByTouchMove: Boolean) {
            if (isSelectByOtherPlace) {
                isSelectByOtherPlace = !isSelectByOtherPlace
                return
            }
            if (index > cardDataList.size) {
                return
            }
            Flog.d("onLeftCardExit=$index---" + cardDataList[index - 1].username)
            val userId = cardDataList[index - 1].userId
            if (index < cardDataList.size) {
                SharedPreferenceUtil.put("KEY_CURRENT_CARD_USER_ID", cardDataList[index].userId)
            }

            if (isRealUser(userId)) {
                // Only real users can be rewound; a placeholder card passed left keeps the earlier
                // lastDisLikeUser.
                CardDataManger.instance.lastDisLikeUser = cardDataList[index - 1]
                doAction(ACTION_TYPE_DISLIKE, cardDataList[index - 1])
            }
            if (boolean(CommonR.bool.is_owd_app)) {
                val curUser = UserManager.instance.user
                if (index == 2 && status == 1 && curUser != null && !curUser.isGold()) {
                    val key = "KEY_SHOW_FEEDBACK_BONUS_DIALOG(user_id)"
                    val isShow = SharedPreferenceUtil.get(key, false)!!
                    if (!isShow) {
                        AnalysisHelper.logEvent("Spark_FeedbackBonus_Popup_Show")
                        SharedPreferenceUtil.put(key, true)
                        showFeedbackBonusDialog()
                    }
                }
            }
        }

        // The positive button logs a click and opens the feedback-bonus route; the negative button
        // only dismisses.
        private fun showFeedbackBonusDialog() {
            EarnFeedBackBonusDialog(requireContext()) {
                setTitle(string(CommonR.string.label_dialog_earn_feedback_bonus_tip))
                setContent(string(CommonR.string.label_dialog_earn_feedback_bonus))
                setPositiveButton(EarnFeedBackBonusDialog.ActionButton().apply {
                    text = string(CommonR.string.label_dialog_give_feedback)
                    click = {
                        AnalysisHelper.logEvent("Spark_FeedbackBonus_Popup_ButtonClick")
                        go("/user/FeedBackBonusTips")
                    }
                })
                setNegativeButton(EarnFeedBackBonusDialog.ActionButton().apply {
                    text = string(CommonR.string.maybe_later)
                    click = {
                        dismiss()
                    }
                })
            }.show()
        }

        // Called with progress 0 so both buttons go back to base size, and their alpha is restored
        // after any dimming from onScroll.
        override fun onPreCardExit() {
            changeActionButtonSize(ivDislike, 0f, false)
            changeActionButtonSize(ivLike, 0f, true)
            ivLike.imageAlpha = 255
            ivDislike.imageAlpha = 255
        }
    }

    private fun autoLoadCardData(index: Int) {
        sparkViewModel.pastNum++
        // Load the next page when 10 cards are left
        if (index == cardDataList.size - 10) {
            ServiceConfigManager.instance.requestConfig(this, {
                val noCardDistance =
                    SharedPreferenceUtil["key_distance_spark_empty", 8L]!!
                when (noCardDistance) {
                    8L -> { requestDataList(CardDataManger.instance.searchMap) }
                    0L -> { requestDataList(CardDataManger.instance.anywhereSearchMap) }
                    else -> { requestDataList(CardDataManger.instance.anywhereSearchMap) }
                }
            }, { })
        }
    }

    /**
     * Fetches a page with the given filters, using the new search endpoint when the
     * search_use_new_api flag is set. A non-empty result is published to the view model, whose
     * observer in initView appends it. Empty results and errors change nothing.
     */
    private fun requestDataList(searchMap: Map<String, Any>) {
        val apiService = if (boolean(CommonR.bool.search_use_new_api)) {
            SparkApiService.api.newSearch(searchMap)
        } else {
            SparkApiService.api.search(searchMap)
        }
        apiService.compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                if (it.isNotEmpty()) {
                    sparkViewModel.cardList.value = it as MutableList<ListUserEntity>
                    checkShowGuide(isVisible)
                }
            }, { }, { }))
    }

    /**
     * Shows the guide only if the caller passes true, no guide flag is stored, and the top
     * position points to a real card other than the "likes me" card.
     */
    private fun checkShowGuide(checkVisible: Boolean) {
        if (checkVisible && !SharedPreferenceUtil.get("key_card_has_guild", false)!!
            && cardDataList.isNotEmpty()
            && sfvCard.curPositon >= 0
            && sfvCard.curPositon < cardDataList.size
            && cardDataList[sfvCard.curPositon].userId != CARD_USER_ID_LIKES_ME)
            showGuidePopup()
    }

    /**
     * Appends a page, then inserts the placeholder cards, stores the top card's id, and refreshes
     * the adapter. The list stays empty when both it and the new page are empty, and then the
     * adapter is not notified.
     */
    private fun addSpecialCard(cardList: List<ListUserEntity>) {
        cardDataList.addAll(cardList)
        if (cardDataList.isEmpty()) {
            return
        }

        // Non-gold users with pending likes get a "likes me" card on top
        if (UserManager.instance.user?.isGold() == false
            && CardDataManger.instance.likedMeList.isNotEmpty()
            && !CardDataManger.instance.showedLikesMe()) {
            // The condition is checked on every call, so this card goes on top of the list each
            // time a page arrives before showedLikesMe records it as seen.
            cardDataList.add(0, ListUserEntity(userId = CARD_USER_ID_LIKES_ME))
            sfvCard.setCardVerticalOffset(true)
        }

        // The gallery card needs its resource flag, no record of having been seen, and a non-empty
        // src and photoId in the service config.
        val datingCardEntity = ServiceConfigManager.instance.datingGalleryCard
        if (boolean(CommonR.bool.need_dating_gallery)
            && !SharedPreferenceUtil.get("key_has_showed_dating_gallery", false)!!
            && datingCardEntity.src.isNotEmpty()
            && datingCardEntity.photoId.isNotEmpty()) {
            // The "likes me" card, if added just above, is already at index 0 and moves later
            // cards one step down. insertOffset equal to the list size appends the card at the
            // end.
            if (!hasInserted && insertOffset in 0..cardDataList.size) {
                cardDataList.add(insertOffset, ListUserEntity(userId = CARD_USER_ID_DATING_GALLERY))
                hasInserted = true
            }
        }

        if (cardDataList.size > 0) {
            // Stores the id of the card now on top, or of the first card while no card is on top,
            // after the special cards are inserted. It may be a placeholder id.
            val topPosition = sfvCard.curPositon
            val topCard = if (topPosition in cardDataList.indices) cardDataList[topPosition] else cardDataList[0]
            SharedPreferenceUtil.put("KEY_CURRENT_CARD_USER_ID", topCard.userId)
        }

        // Runs after all insertions so the card view redraws from the final list in one pass.
        swipeAdapter.notifyDataSetChanged()
    }

    private fun showHiddenDialog() {
        hiddenDialog.show()
    }

    /**
     * Decides whether the top card may leave to the right. It refuses when no card is on top, when
     * verification is required, not done and the card is real, when the like quota is used up, and
     * when the card's user is hidden and the signed-in user is missing or not gold.
     */
    private fun canSwipeRight(): Boolean {
        if (sfvCard.curPositon !in cardDataList.indices) return false
        if (boolean(CommonR.bool.must_verify_action)) {
            if (!VerifyFactor(context).isValid) {
                if (isRealUser(cardDataList[sfvCard.curPositon].userId)) {
                    needVerify(context) { }
                    return false
                }
            }
        }

        // Moves started by onUpdateUserStateEvent skip the quota and hidden checks, but not the
        // verification check above.
        if (isSelectByOtherPlace) return true
        // Running out of likes shows the limit dialog with the card's name in upper case and
        // blocks the swipe.
        if (!ServiceConfigManager.instance.canLike()) {
            WinkLimitDialog(requireContext(),
                cardDataList[sfvCard.curPositon].username.toUpperCase(Locale.ROOT),
                WinkLimitDialog.TYPE_LIKE).show()
            return false
        }
        // Called before the hidden check, for every right swipe that gets this far.
        VerifyDialog.shouldShow(requireContext(), cardDataList[sfvCard.curPositon])
        return !(isHide() && (UserManager.instance.user == null || !UserManager.instance.user!!.isGold()))
    }

    /**
     * Same position and verification checks as canSwipeRight, without the like quota, but it also
     * refuses while a selection animation runs.
     */
    private fun canSwipeLeft(): Boolean {
        if (sfvCard.curPositon !in cardDataList.indices) return false
        if (boolean(CommonR.bool.must_verify_action)
            && !VerifyFactor(context).isValid
            && isRealUser(cardDataList[sfvCard.curPositon].userId)) {
            needVerify(context) { }
            return false
        }

        if (isSelectByOtherPlace) return true
        cardDataList[sfvCard.curPositon].userId
        if (sfvCard.isSelectedAnimationRunning) return false
        if (isHide() && (UserManager.instance.user == null || !UserManager.instance.user!!.isGold())) {
            return false
        }
        return true
    }

    /**
     * Logs the action and sends the matching request. It updates local state before the request: a
     * pass shows the rewind button and tip and raises the spark count, a like hides rewind and
     * raises the like and spark counts, and a recall hides rewind. The response may then show a
     * match dialog.
     */
    private fun doAction(action: String, item: ListUserEntity) {
        // The gender is mapped through TypeConfig before logging, and the action constant is
        // logged as the result.
        AnalysisHelper.logEvent(
            "Discover_Spark_Likes_Dislikes",
            mapOf(
                "gender_receiver" to TypeConfig.instance.typeGender.getValueByKey(item.gender),
                "Result" to action
            )
        )
        val userId = item.userId
        val apiService = when (action) {
            ACTION_TYPE_DISLIKE -> {
                tmpWaitDisLikeList.add(userId)
                // A pass can be taken back: the rewind button (hidden by a like) shows again, with its tip.
                ivRecall.visible()
                showRecallTip(true, item)
                // The non-null assertion requires the service config to be loaded before any
                // swipe.
                val serviceEntity = ServiceConfigManager.instance.configLiveDate.value!!
                serviceEntity.curSparkCnt += 1
                // A non-gold user who passes someone who liked them gets the miss-match popup,
                // shown only while the fragment is added.
                if (UserManager.instance.user != null && !UserManager.instance.user!!.isGold() && item.likedMe == 1) {
                    context?.run {
                        if (isAdded) {
                            MissMatchPop(this, item.avatar).show()
                        }
                    }
                }
                ApiService.api.unLikeUser(userId, "spark")
            }
            ACTION_TYPE_RECALL -> {
                // Recall requests go through cancelLikeUser, and the rewind tip is hidden if it is
                // showing.
                ivRecall.gone()
                recalling = true
                lastRecallTime = System.currentTimeMillis()
                if (tvRecallTop.visibility == View.VISIBLE) {
                    tvRecallTop.gone()
                }
                ApiService.api.cancelLikeUser(userId, "spark")
            }
            // The like count, spark count and daily right-swipe count rise before the request is
            // answered, so a failed request does not undo them.
            ACTION_TYPE_LIKE -> {
                ivRecall.gone()
                tmpWaitLikeList.add(userId)
                showRecallTip(false)
                var serviceEntity = ServiceConfigManager.instance.configLiveDate.value!!
                serviceEntity.curLikeCnt += 1

                serviceEntity = ServiceConfigManager.instance.configLiveDate.value!!
                serviceEntity.curSparkCnt += 1
                val pair = NotificationManager.needShowNotificationTipsDialog()
                if (pair.first == "needShow" && isAdded) {
                    UpdateNotificationDialog(
                        requireContext(),
                        item.username.toUpperCase(Locale.ROOT),
                        item.avatar,
                        pair.second == "showSystemSetting"
                    ).show()
                }

                // The tip popup appears only when the daily count reaches exactly 5, not on later
                // likes.
                swipeRightCount++
                if (swipeRightCount == 5 && context != null && isAdded) {
                    CardLikeTipPop(context!!).show()
                }
                ApiService.api.likeUser(userId, "spark")
            }
            else -> return
        }

        // Results are dropped once the fragment or its activity is going away, because the dialogs
        // below need a live context.
        apiService.compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = {
            if (isDetached || isRemoving || activity == null ||
                (activity != null && requireActivity().isDestroyed || requireActivity().isFinishing)) {
                return@HttpResultSubscriber
            }

            if (it.matched == 1) {
                // A match resets likeCountUntilMatch; a like that does not match raises it.
                MatchDialog(requireContext(), item, "Spark").show()
                likeCountUntilMatch = 0
            } else if (action == ACTION_TYPE_LIKE) {
                likeCountUntilMatch++
            }
            if (action == ACTION_TYPE_LIKE) {
                // This fragment is also subscribed to UpdateUserStateEvent, so it receives its own
                // event. onUpdateUserStateEvent acts only if the liked user is still the top card.
                tmpWaitLikeList.remove(userId)
                EventBusHelper.post(UpdateUserStateEvent(userId, isLiked = 1))
            }
        }, onError = {
            if (action == ACTION_TYPE_LIKE) {
                tmpWaitLikeList.remove(userId)
            }
        }))
    }

    private var recalling = false
    private var lastRecallTime = 0L

    /**
     * Hides the rewind tip four seconds after it starts. Callers cancel before start, so each new
     * tip gets the full four seconds.
     */
    private val recallTimer = object: CountDownTimer(4000, 1000) {
        override fun onFinish() {
            tvRecallTop.gone()
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }

    /**
     * Undoes the registration made in initView and stops the timer so it does not fire after the
     * fragment is destroyed.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        recallTimer.cancel()
        super.onDestroy()
    }

    /**
     * Shows the rewind or dislike tip above the cards, or hides it.
     */
    private fun showRecallTip(show: Boolean, curUser: ListUserEntity? = null) {
        // The rewind tip takes priority: a non-gold user who passes a real user with likedMe equal
        // to 1 always sees it.
        if (!show) {
            tvRecallTop.gone()
            return
        }

        if (curUser != null && isRealUser(curUser.userId)) {
            if (UserManager.instance.user != null && !UserManager.instance.user!!.isGold()
                && curUser.likedMe == 1) {
                tvRecallTop.visible()
                tvRecallTop.text = string(R.string.tip_rewind)
                recallTimer.cancel()
                recallTimer.start()
                return
            }
        }

        // Otherwise the dislike tip is shown at most once, since the key is stored as "1" after
        // its first display. Placeholder cards and calls without a user show nothing.
        if (curUser == null || !isRealUser(curUser.userId)
            || SharedPreferenceUtil["KEY_SPARK_DISLIKE_TIP(user_id)", ""] == "1") return

        tvRecallTop.visible()
        // The _line_feed string is used only when the user's font scale is exactly 1.0.
        tvRecallTop.text = if (UserManager.instance.userSetFontScale != 1.0f) {
            string(R.string.tip_spark_dislike)
        } else {
            string(R.string.tip_spark_dislike_line_feed)
        }
        recallTimer.cancel()
        recallTimer.start()
        SharedPreferenceUtil.put("KEY_SPARK_DISLIKE_TIP(user_id)", "1")
    }

    /**
     * Set just before onUpdateUserStateEvent moves the top card. The can...Exit checks then let
     * the move through, and the matching exit callback clears it without sending a request.
     */
    private var isSelectByOtherPlace = false
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Guards the index read below. An empty adapter or a position past the list has no current card.
        if (swipeAdapter.isEmpty || sfvCard.curPositon !in cardDataList.indices) return

        // Acts only when the event is about the user on top; events about other users are ignored.
        val curPosition = sfvCard.curPositon
        val cardUser = cardDataList[curPosition]
        if (cardUser.userId != event.userId) return

        // The first matching flag wins: liked or matched sends the card right, and blocked, hidden
        // or hidden from search sends it left.
        when {
            event.isLiked == 1 -> {
                isSelectByOtherPlace = true
                sfvCard.selectRight()
            }
            event.isBlocked == 1 -> {
                isSelectByOtherPlace = true
                sfvCard.selectLeft()
            }
            event.isHidden == 1 -> {
                isSelectByOtherPlace = true
                sfvCard.selectLeft()
            }
            event.isHideFormSearch == 1 -> {
                isSelectByOtherPlace = true
                sfvCard.selectLeft()
            }
            event.isMatched == 1 -> {
                isSelectByOtherPlace = true
                sfvCard.selectRight()
            }
        }

        // The recall button is hidden for every event that passes the top-card check, even when no
        // flag matched.
        ivRecall.gone()
    }

    /**
     * Likes sent since the last match; doAction resets it on a match.
     */
    private var likeCountUntilMatch = 0

    private fun initBoost() {
        cpvBoostTime.setMaxProgress(int(CommonR.integer.normal_boost_max_time))
        ivBoost.click {
            ContactBoostDialog(requireContext(), {
                if (UserManager.instance.user?.isGold() == true &&
                    BoostManager.instance.boostLiveData.value?.boostsRemainCount ?: 0 > 0) {
                    activity?.let {
                        showLoading()
                        BoostManager.instance.startBoost(it, this, {
                            hideLoading()
                        })
                    }
                    AnalysisHelper.logEvent("My_My_Boost_Use_Touch", mapOf("from" to "SPARK"))
                    AnalysisHelper.logEvent("Spark_Get_boost_Touch")
                } else {
                    if (UserManager.instance.user?.isGold() == false) {
                        goUpgrade("PAYMENT_BANNER_INDEX_BOOST", eventName = "Spark_boosts_btn")
                    }
                    AnalysisHelper.logEvent("My_My_Boost_Use_Touch", mapOf("from" to "SPARK"))
                    AnalysisHelper.logEvent("Spark_Get_boost_Touch")
                }
            }).show()
        }
        BoostManager.instance.boostLiveData.observe(this, Observer {
            val isFree = UserManager.instance.user?.isGold() ?: false
            ivBoost.visible(!isFree || it.boostsRemainCount > 0 || it.normalBoostsRemainTime > 0 || it.giftBoostsRemainTime > 0)
            if (it.giftBoostsRemainTime > 0) {
                ivBoost.setImageResource(R.drawable.icon_boost_spark_loading)
                ivBoost.isEnabled = false
                val padding = dimen(CommonR.dimen.size_3dp)
                ivBoost.setPadding(padding, padding, padding, padding)
                cpvBoostTime.setCurrentProgress(it.giftBoostsRemainTime)
                cpvBoostTime.setMaxProgress(int(CommonR.integer.gift_boost_max_time))
                cpvBoostTime.visible()
            } else if (it.normalBoostsRemainTime > 0) {
                ivBoost.setImageResource(R.drawable.icon_boost_spark_loading)
                ivBoost.isEnabled = false
                val padding = dimen(CommonR.dimen.size_3dp)
                ivBoost.setPadding(padding, padding, padding, padding)
                cpvBoostTime.setCurrentProgress(it.normalBoostsRemainTime)
                cpvBoostTime.setMaxProgress(int(CommonR.integer.normal_boost_max_time))
                cpvBoostTime.visible()
            } else {
                ivBoost.setImageResource(R.drawable.icon_boost_spark)
                ivBoost.isEnabled = true
                ivBoost.setPadding(0, 0, 0, 0)
                cpvBoostTime.gone()
            }
        })
    }

    /**
     * Gold users open a chat with the top card's user; everyone else goes to the upgrade page.
     */
    private fun initVideo() {
        ivVideo.click {
            if (UserManager.instance.user?.isGold() == true) {
                if (isHide(false) && UserManager.instance.user?.isGold() == false) {
                    showHiddenDialog()
                    return@click
                }
                // Without a card on top there is no user to chat with.
                if (sfvCard.curPositon !in cardDataList.indices) return@click
                val userEntity = cardDataList[sfvCard.curPositon]
                go("/message/messageChat") {
                    goChat(userEntity)
                }
            } else {
                goUpgrade("PAYMENT_BANNER_INDEX_VIDEO", eventName = "Spark_video_btn")
            }
        }
    }

    private fun showBoostTip() {
        if (needVideo) return
        if (likeCountUntilMatch == 5 &&
            !showedToday("KEY_SPARK_BOOST_TIP(user_id)")
            && ivBoost.visibility == View.VISIBLE) {
            tvBoostTip.visible()
            LifecycleHandler(this).postDelayed({ tvBoostTip.gone() }, 3000)
            showedToday("KEY_SPARK_BOOST_TIP(user_id)", true)
        }
    }

    // Whether the current card's user is hidden from the signed-in user
    private fun isHide(actionLike: Boolean = true): Boolean {
        // A list shorter than or equal to the top position returns false, so a stack with no top
        // card never counts as hidden.
        if (cardDataList.isEmpty() || cardDataList.size <= sfvCard.curPositon) return false
        val currentUserEntity = cardDataList[sfvCard.curPositon]
        // The like check asks UserHelper whether a like needs unhiding; the other check asks the
        // signed-in user whether their profile is hidden from the card's user. Both are false for
        // placeholder cards.
        return if (actionLike) {
            isRealUser(currentUserEntity.userId) && UserHelper.likeActionNeedUnHide(currentUserEntity)
        } else {
            isRealUser(currentUserEntity.userId) && UserManager.instance.user?.isHideProfileForUser(currentUserEntity) == true
        }
    }

    /**
     * Persists the daily count; the init block reads it back when the next instance is built on
     * the same day.
     */
    override fun onPause() {
        super.onPause()
        SharedPreferenceUtil.put("key_card_swipe_right_times", swipeRightCount)
    }

    /**
     * Retries a guide that could not be shown while the fragment was not resumed.
     */
    override fun onResume() {
        super.onResume()
        if (shouldShowGuide) {
            checkShowGuide(isVisible)
        }
    }

    /**
     * Set after the first delayed refresh, so later plan updates never refresh the cards again.
     */
    private var hasInitPayment: Boolean = false

    /**
     * While a half-price or big-save promotion runs and has not been bought, a plan update
     * refreshes the cards once, 400 ms later.
     */
    private fun addHalfPriceListener() {
        PaymentPlanManager.instance.paymentPlanLiveData.observe(this, Observer {
            if ((PaymentPlanManager.instance.isHalfPricePromoing() || PaymentPlanManager.instance.isBigSavePromoing())
                && !PaymentPlanManager.instance.hasBuyHalfPrice()) {
                LifecycleHandler(this).postDelayed({
                    if (!hasInitPayment) {
                        sfvCard.refreshCard()
                    }
                    hasInitPayment = true
                }, 400)
            }
        })
    }

    /**
     * The card view is refreshed whenever a configuration change reports a hidden keyboard.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
            sfvCard.refreshCard()
        }
    }

    companion object {
        const val ACTION_TYPE_DISLIKE: String = "ACTION_TYPE_DISLIKE"
        const val ACTION_TYPE_LIKE: String = "ACTION_TYPE_LIKE"
        const val ACTION_TYPE_RECALL: String = "ACTION_TYPE_RECALL"
        /**
         * Placeholder ids for the two non-user cards; every profile, action and tip check tests
         * against them through isRealUser.
         */
        const val CARD_USER_ID_LIKES_ME = "-2"
        const val CARD_USER_ID_DATING_GALLERY = "-3"

        /**
         * Returns true for any id other than the two placeholders, including empty strings.
         */
        fun isRealUser(userId: String): Boolean {
            return userId !in listOf(CARD_USER_ID_LIKES_ME, CARD_USER_ID_DATING_GALLERY)
        }
    }
}
