/*
 * Shows the reviews for one app-center item. The list header shows the average score, the rating
 * count and a per-star bar chart, and review pages load from the API through a pull-to-refresh and
 * load-more layout. After a load, the summary in appCenterReviewEntity.countInfo is kept up to
 * date locally. Adding, editing, deleting or blocking a review adjusts reviewCnt and
 * scoreGroupCnt, and updateReviewInfo then recomputes the average, redraws the header and posts an
 * UpdateAppReviewListEvent. The header views are lateinit and exist only once setHeaderView has
 * run, so the setup order in initView matters.
 */
package com.ralrofen.module_center

import android.content.Intent
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AppCenterReviewDetailEntity
import com.ralrofen.common.data.entity.AppCenterReviewEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.AddAppCenterReviewEvent
import com.ralrofen.common.event.ChangeAppReviewEvent
import com.ralrofen.common.event.UpdateAppReviewListEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.willy.ratingbar.ScaleRatingBar
import java.math.BigDecimal
import java.math.RoundingMode
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AppCenterReviewListActivity : BaseActivity() {
    /**
     * Read from the intent in initView, with 0 if the extra is absent. Incoming events are ignored
     * unless their appCenterItemId matches this value, and it is sent to the API as a string.
     */
    internal var appCenterId = 0
    private val commentRv by bind<RecyclerView>(R.id.recycler)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val emptyAdd by bind<TextView>(R.id.emptyAdd)
    private val tvWrite by bind<TextView>(R.id.tv_review_empty_button)
    private val emptyView by bind<ConstraintLayout>(R.id.review_empty_view)
    private lateinit var tvScore: TextView
    private lateinit var tvRatingCount: TextView
    private lateinit var tvWriteComment: TextView
    private lateinit var rvRateScore: RecyclerView
    private lateinit var tvEmptyTip: TextView
    /**
     * One-based page number. Load-more increments it before the request and the error callback
     * rolls it back, so a failed page is requested again on the next load-more.
     */
    private var page = 1
    /**
     * Replaced by each successful response, load-more pages included, so local changes to
     * countInfo last only until the next load.
     */
    private var appCenterReviewEntity = AppCenterReviewDetailEntity()
    private val appCenterRateScoreAdapter: AppCenterRateScoreAdapter by lazy { AppCenterRateScoreAdapter() }
    private val appCenterReviewAdapter: AppCenterReviewAdapter by lazy { AppCenterReviewAdapter() }

    override fun getLayoutId(): Int {
        return R.layout.activity_app_center_review_list
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.label_rating_and_review))
        // Must be set before getAppCenterReviewList below, which sends it in the request.
        appCenterId = intent.getIntExtra(APP_CENTER_ITEM_ID, 0)
        // The loading state stays until a successful response calls showContentView.
        dataLoading.showLoading()
        // initReviewList inflates the header that assigns rvRateScore, so calling
        // initRateScoreList first would throw an UninitializedPropertyAccessException.
        initReviewList()
        initRateScoreList()
        initRefreshView()
        getAppCenterReviewList()
        // tvWriteComment comes from the header, so this line also depends on initReviewList having
        // run. All three views open the same rate screen.
        listOf(tvWriteComment, emptyAdd, tvWrite).clicks {
            goToRateAppCenterPage()
        }
        // Delivers the @Subscribe events below to this activity until onDestroy unregisters it.
        EventBusHelper.register(this)
    }

    private fun goToRateAppCenterPage() {
        val intent = Intent(this, RateAppCenterActivity::class.java)
        intent.putExtra(APP_CENTER_ITEM_ID, appCenterId)
        // Marks this as a new review. The edit icon in the adapter opens the same screen with
        // OPEN_FROM_REVIEW_EDIT and the review entity.
        intent.putExtra("RATE_APP_CENTER_OPEN_FROM", "OPEN_FROM_APP_CENTER_LIST")
        startActivity(intent)
    }

    private fun initReviewList() {
        commentRv.layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        commentRv.addLinearItemDecoration(horizontalDividerHeight = 20.dp2Px())
        commentRv.adapter = appCenterReviewAdapter
        setHeaderView()
    }

    private fun setHeaderView() {
        val headerView =
            LayoutInflater.from(this).inflate(R.layout.app_center_review_header, null, false)
        tvScore = headerView.findViewById(R.id.tvScore)
        tvRatingCount = headerView.findViewById(R.id.tvRatingCount)
        tvWriteComment = headerView.findViewById(R.id.tvWriteComment)
        rvRateScore = headerView.findViewById(R.id.rvRateScore)
        tvEmptyTip = headerView.findViewById(R.id.tvEmptyTip)
        // The header counts as one adapter item, which is why the visibility checks below compare
        // itemCount with 1.
        appCenterReviewAdapter.addHeaderView(headerView)
    }

    private fun initRateScoreList() {
        // The score rows sit inside the list header, so they do not scroll on their own
        rvRateScore.layoutManager = object : LinearLayoutManager(this@AppCenterReviewListActivity) {
            override fun canScrollVertically(): Boolean = false
        }
        // Thin 1dp separators between the five score rows.
        rvRateScore.addLinearItemDecoration(horizontalDividerHeight = 1.dp2Px())
        rvRateScore.adapter = appCenterRateScoreAdapter
    }

    private fun initRefreshView() {
        smartRefresh.apply {
            setOnLoadMoreListener {
                // Increments before the request so that the success branch sees page > 1 and
                // appends instead of replacing.
                page++
                getAppCenterReviewList()
            }
            setOnRefreshListener {
                // Resetting to 1 makes the success branch replace the whole list.
                page = 1
                getAppCenterReviewList()
            }
        }
    }

    private fun getAppCenterReviewList() {
        ApiService.api
            .getAppCenterReviewList(
                appCenterId.toString(),
                page
            )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, success = {
                dataLoading.showContentView()
                appCenterReviewEntity = it
                showTopInfo()
                if (page > 1) {
                    // Load-more pages are appended after the rows already shown.
                    appCenterReviewAdapter.addData(it.list)
                } else {
                    // Page 1 replaces the data, so a refresh drops reviews that were added
                    // locally.
                    appCenterReviewAdapter.setList(it.list)
                    // Covers a server count above zero with an empty list. For example, reviewCnt
                    // 3 with no rows shows the plural tip formatted with 3, and reviewCnt 1 uses
                    // the singular string.
                    if (appCenterReviewEntity.countInfo.reviewCnt > 0 && appCenterReviewAdapter.data.size == 0) {
                        tvEmptyTip.visible()
                        tvEmptyTip.text =
                            if (appCenterReviewEntity.countInfo.reviewCnt > 1) String.format(string(R.string.label_empty_app_center_reviews_tip),
                                appCenterReviewEntity.countInfo.reviewCnt) else
                                String.format(string(R.string.label_empty_app_center_review_tip),
                                    appCenterReviewEntity.countInfo.reviewCnt)
                    } else {
                        tvEmptyTip.gone()
                        if (appCenterReviewEntity.countInfo.reviewCnt == 0 && appCenterReviewAdapter.data.size == 0) {
                            // Only when both the count and the list are zero does the whole
                            // DataLoadingView switch to its empty state.
                            dataLoading.showEmptyView()
                        }
                    }
                }
                // An item count of 1 means only the header is left
                emptyView.visible(appCenterReviewAdapter.itemCount == 1)
                smartRefresh.visible(appCenterReviewAdapter.itemCount > 1)
            }, error = {
                if (page > 1) {
                    // A failed first page leaves page at 1. A failed later page steps back so it
                    // is retried.
                    page--
                }
            }, complete = {
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
                dismissLoading()
            }))
    }

    private fun showTopInfo() {
        // Rounds half up to one decimal, so 4.25 shows as 4.3 and 3.333… shows as 3.3.
        var score =
            BigDecimal(appCenterReviewEntity.countInfo.avgScore).setScale(1, RoundingMode.HALF_UP).toDouble()
        tvScore.text = score.toString()
        // Picks the singular or plural label from the count. Both 0 and 1 use "Rating".
        if (appCenterReviewEntity.countInfo.reviewCnt > 1) {
            tvRatingCount.text = "${appCenterReviewEntity.countInfo.reviewCnt} Ratings"
        } else {
            tvRatingCount.text = "${appCenterReviewEntity.countInfo.reviewCnt} Rating"
        }
        // Index i of scoreGroupCnt holds the number of reviews with score i + 1. Each entry
        // becomes one row in the header chart.
        appCenterRateScoreAdapter.setList(appCenterReviewEntity.countInfo.scoreGroupCnt)
        // The write button shows only while the current user has no review here, that is while
        // isReviewed is 0.
        tvWriteComment.visible(appCenterReviewEntity.countInfo.isReviewed == 0)
    }

    /**
     * Undoes one review with the given score. reviewCnt and its bucket are each decremented only
     * while positive. For score 5, index 4 is decremented if the list is long enough, and then the
     * header and listeners are refreshed.
     */
    private fun removeReviewAction(score: Int) {
        if (appCenterReviewEntity.countInfo.reviewCnt > 0) {
            appCenterReviewEntity.countInfo.reviewCnt--
        }
        if (score - 1 < appCenterReviewEntity.countInfo.scoreGroupCnt.size && appCenterReviewEntity.countInfo.scoreGroupCnt[score - 1] > 0) {
            appCenterReviewEntity.countInfo.scoreGroupCnt[score - 1]--
        }
        updateReviewInfo()
    }

    /**
     * Counts one more review. reviewCnt always grows, but the bucket at score - 1 grows only if
     * the list has that index.
     */
    private fun addReviewAction(score: Int) {
        appCenterReviewEntity.countInfo.reviewCnt++
        if (score - 1 < appCenterReviewEntity.countInfo.scoreGroupCnt.size) {
            appCenterReviewEntity.countInfo.scoreGroupCnt[score - 1]++
        }
        updateReviewInfo()
    }

    /**
     * Rebuilds the average from the bucket counts. With scoreGroupCnt [0,0,1,0,2] and reviewCnt 3,
     * scoreTotal is 3 + 10 = 13 and avgScore is 13 / 3 ≈ 4.33, which the header shows as 4.3. The
     * 1.0 factor forces floating-point division, and the divisor is reviewCnt, not the bucket sum.
     */
    private fun updateReviewInfo() {
        var scoreTotal = 0
        for (index in appCenterReviewEntity.countInfo.scoreGroupCnt.indices) {
            scoreTotal += appCenterReviewEntity.countInfo.scoreGroupCnt[index] * (index + 1)
        }
        if (appCenterReviewEntity.countInfo.reviewCnt > 0) {
            appCenterReviewEntity.countInfo.avgScore =
                1.0 * scoreTotal / appCenterReviewEntity.countInfo.reviewCnt
        } else {
            appCenterReviewEntity.countInfo.avgScore = 0.0
        }
        showTopInfo()
        // Lets every subscriber to UpdateAppReviewListEvent pick up the new average and count for
        // this item.
        var event = UpdateAppReviewListEvent()
        event.avgScore = appCenterReviewEntity.countInfo.avgScore
        event.appCenterItemId = appCenterId
        event.reviewCount = appCenterReviewEntity.countInfo.reviewCnt
        EventBusHelper.post(event)
    }

    /**
     * The adapter has already flipped isVoted and voteCnt before this runs. Here likeType 1 means
     * like and 2 means unlike, and both call the same endpoint. On success only isVoted is
     * confirmed. On error both fields are reverted and the whole list is redrawn.
     */
    internal fun likeComment(likeType: Int, item: AppCenterReviewEntity) {
        ApiService.api.likeAppCenterReview(item.reviewId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(success = {
                when (likeType) {
                    1 -> {
                        item.isVoted = 1
                    }
                    2 -> {
                        item.isVoted = 0
                    }
                }
            }, error = {
                when (likeType) {
                    // Undoes the optimistic like from the adapter click.
                    1 -> {
                        item.isVoted = 0
                        item.voteCnt--
                    }
                    // Undoes the optimistic unlike.
                    2 -> {
                        item.isVoted = 1
                        item.voteCnt++
                    }
                }
                appCenterReviewAdapter.notifyDataSetChanged()
            }))
    }

    /**
     * position is a data index, without the header, taken at the moment the delete is confirmed.
     */
    internal fun deleteReview(position: Int) {
        // Captured before the request so the success callback removes and counts the same review
        // even if the list has changed meanwhile.
        var entity = appCenterReviewAdapter.data[position]
        ApiService.api.deleteAppCenterReview(entity.reviewId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, success = {
                appCenterReviewEntity.countInfo.isReviewed = 0
                removeReviewAction(entity.score.toInt())
                appCenterReviewAdapter.removeAt(position)
                emptyView.visible(appCenterReviewAdapter.itemCount == 1)
                smartRefresh.visible(appCenterReviewAdapter.itemCount > 1)
            }, error = {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * The value the dialog passes to its first callback becomes the second argument of blockUser.
     * The dialog's trailing lambda opens the report page instead.
     */
    internal fun goBlock(item: AppCenterReviewEntity) {
        BlockUserDialog(this, {
            ApiService.api.blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, success = {
                    if (it.result) {
                        // This activity also subscribes to UpdateUserStateEvent, so its own
                        // handler removes the blocked user's reviews and updates the counts.
                        EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
                    }
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, error = {
                    ToastUtils.textToast(it.message)
                }))
        }) {
            goReport(item)
        }.show()
    }

    internal fun goReport(item: AppCenterReviewEntity) {
        "/setting/report_feedback".go(this) {
            withString("user_id", item.userId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Nothing has loaded yet, so there is nothing to remove or recount.
        if (appCenterReviewAdapter.data.isEmpty()) {
            return
        }
        if (event.isBlocked == 1) {
            // Walk backwards so removing an item does not disturb the remaining indices
            for (index in appCenterReviewAdapter.data.indices.reversed()) {
                if (appCenterReviewAdapter.data[index].userId == event.userId) {
                    // Each removal adjusts the counts and calls updateReviewInfo, so one
                    // UpdateAppReviewListEvent is posted for every removed review.
                    removeReviewAction(appCenterReviewAdapter.data[index].score.toInt())
                    appCenterReviewAdapter.removeAt(index)
                }
            }
            // When the last review is gone and the count is zero, autoRefresh runs the refresh
            // listener, which reloads page 1 behind the loading view.
            if (appCenterReviewAdapter.data.size == 0 && appCenterReviewEntity.countInfo.reviewCnt == 0) {
                dataLoading.showLoading()
                smartRefresh.autoRefresh()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addAppCenterReviewEvent(event: AddAppCenterReviewEvent) {
        if (event.appCenterItemId == appCenterId) {
            // With nothing loaded, a full reload is simpler than building the header and list by
            // hand.
            if (appCenterReviewEntity.countInfo.reviewCnt == 0 && appCenterReviewAdapter.data.size == 0) {
                dataLoading.showLoading()
                smartRefresh.autoRefresh()
            } else {
                // Builds a local row from the signed-in user and the event. If no user is
                // available, the row has no name, id or avatar.
                val entity = AppCenterReviewEntity()
                val user = UserManager.getInstance().user
                if (user != null) {
                    entity.userId = user.userId
                    entity.avatar = user.avatar
                    entity.username = user.username
                }
                entity.score = event.score
                entity.content = event.content
                entity.reviewId = event.reviewId
                // Data index 0 places the new review directly below the header.
                appCenterReviewAdapter.addData(0, entity)
                tvEmptyTip.gone()
                emptyView.visible(appCenterReviewAdapter.itemCount == 1)
                smartRefresh.visible(appCenterReviewAdapter.itemCount > 1)
                // Set before addReviewAction so the showTopInfo call inside it hides the write
                // button.
                appCenterReviewEntity.countInfo.isReviewed = 1
                addReviewAction(event.score.toInt())
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun editAppCenterReviewEvent(event: ChangeAppReviewEvent) {
        if (event.appCenterItemId == appCenterId) {
            // Only reviews on pages already loaded can be found. Otherwise the event changes
            // nothing.
            var entity = appCenterReviewAdapter.data.find { it.reviewId == event.reviewId }
            entity?.let {
                it.score = event.newScore
                it.content = event.content
                appCenterReviewAdapter.notifyDataSetChanged()
                // Moves one count from the old score bucket to the new one while reviewCnt stays
                // the same. Editing from 2 to 5 adds one at index 4 and removes one at index 1,
                // and equal scores cancel out.
                if (it.score - 1 < appCenterReviewEntity.countInfo.scoreGroupCnt.size) {
                    appCenterReviewEntity.countInfo.scoreGroupCnt[it.score.toInt() - 1]++
                }
                if (event.oldScore - 1 < appCenterReviewEntity.countInfo.scoreGroupCnt.size) {
                    appCenterReviewEntity.countInfo.scoreGroupCnt[event.oldScore.toInt() - 1]--
                }
                updateReviewInfo()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in initView.
        EventBusHelper.unregister(this)
    }

    /**
     * Inner class so that each row can call the activity's like, delete, block and report methods.
     * Click listeners are reassigned on every bind, so they capture the row's current item.
     */
    inner class AppCenterReviewAdapter :
        BaseQuickAdapter<AppCenterReviewEntity, BaseViewHolder>(R.layout.item_app_center_review) {
        override fun convert(holder: BaseViewHolder, item: AppCenterReviewEntity) {
            val avatar = holder.getView<ImageView>(R.id.iv_avatar)
            val username = holder.getView<TextView>(R.id.tvUsername)
            val ratingBar = holder.getView<ScaleRatingBar>(R.id.simpleRatingBar)
            val content = holder.getView<TextView>(R.id.tvContent)
            val moreIcon = holder.getView<ImageView>(R.id.ivMore)
            val deleteIcon = holder.getView<ImageView>(R.id.ivDelete)
            val iconEdit = holder.getView<ImageView>(R.id.iv_edit)
            val icLike = holder.getView<ImageView>(R.id.ic_like)
            val tvLikeCount = holder.getView<TextView>(R.id.tv_like_count)
            tvLikeCount.text = item.voteCnt.toString()
            // A count of zero hides the label instead of showing 0.
            if (item.voteCnt > 0) {
                tvLikeCount.visible()
            } else {
                tvLikeCount.gone()
            }
            icLike.isSelected = item.isVoted == 1
            icLike.click {
                // needVerify guards the action. The icon, isVoted and voteCnt change at once, and
                // likeComment then confirms or reverts them.
                icLike.context.needVerify {
                    icLike.isSelected = !icLike.isSelected
                    var likeType = 1
                    if (icLike.isSelected) {
                        item.isVoted = 1
                        likeType = 1
                        item.voteCnt++
                    } else {
                        item.isVoted = 0
                        likeType = 2
                        item.voteCnt--
                    }
                    if (item.voteCnt > 0) {
                        tvLikeCount.visible()
                        tvLikeCount.text = item.voteCnt.toString()
                    } else {
                        tvLikeCount.gone()
                    }
                    likeComment(likeType, item)
                }
            }
            // Reviews for which needHidden is true show a stock circle drawable instead of the
            // user's avatar.
            avatar.load(
                if (item.needHidden()) com.ralrofen.common.R.drawable.svg_man_circle else item.avatar,
                "option_circle"
            )
            avatar.click {
                goProfile(userId = item.userId, pageFrom = "app_center_review")
            }
            username.text = item.username
            ratingBar.setRating(item.score)
            if (item.content.isNotEmpty()) {
                content.text = item.content
                content.visible()
            } else {
                content.gone()
            }
            // The viewer's own review gets edit and delete. Every other review gets only the more
            // menu.
            if (item.userId == UserManager.getInstance().user?.userId) {
                deleteIcon.visible()
                iconEdit.visible()
                moreIcon.gone()
            } else {
                deleteIcon.gone()
                iconEdit.gone()
                moreIcon.visible()
            }
            iconEdit.click {
                var intent = Intent(context, RateAppCenterActivity::class.java)
                intent.putExtra(APP_CENTER_ITEM_ID, appCenterId)
                intent.putExtra("RATE_APP_CENTER_OPEN_FROM", "OPEN_FROM_REVIEW_EDIT")
                // Passes the whole review so the rate screen can open with its current score and
                // text.
                intent.putExtra("EDIT_REVIEW_ENTITY", item)
                startActivity(intent)
            }
            deleteIcon.click {
                CustomAlertDialog(this@AppCenterReviewListActivity,
                    content = string(R.string.label_delete_app_center_review_tip),
                    rightText = string(com.ralrofen.common.R.string.label_delete),
                    leftText = string(com.ralrofen.common.R.string.label_cancel),
                    rightAction = {
                        deleteReview(getItemPosition(item))
                    }).show()
            }
            moreIcon.click {
                // The menu offers block and report, and both act on this row's reviewer.
                val builder = MoreDialog.Builder(context)
                builder.addBlockItem {
                    goBlock(item)
                }
                builder.addReportItem {
                    goReport(item)
                }
                builder.cancelButton().build().show()
            }
        }
    }

    /**
     * Draws one row per score bucket. Row position n shows n + 1 stars, and the bar width is that
     * bucket's share of all bucketed reviews.
     */
    inner class AppCenterRateScoreAdapter :
        BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_app_center_rate) {
        override fun convert(holder: BaseViewHolder, item: Int) {
            val ivStarOne = holder.getView<ImageView>(R.id.ivStarOne)
            val ivStarTwo = holder.getView<ImageView>(R.id.ivStarTwo)
            val ivStarThree = holder.getView<ImageView>(R.id.ivStarThree)
            val ivStarFour = holder.getView<ImageView>(R.id.ivStarFour)
            val ivStarFive = holder.getView<ImageView>(R.id.ivStarFive)
            var starViewList = mutableListOf<ImageView>()
            starViewList.add(ivStarOne)
            starViewList.add(ivStarTwo)
            starViewList.add(ivStarThree)
            starViewList.add(ivStarFour)
            starViewList.add(ivStarFive)
            // Row n shows n + 1 stars
            starViewList.forEachIndexed { starIndex, starView ->
                if (starIndex <= holder.layoutPosition) {
                    starView.visible()
                } else {
                    starView.invisible()
                }
            }
            var totalCount = 0
            // The total is the sum of the buckets, not reviewCnt, so the bar widths add up to the
            // whole.
            appCenterReviewEntity.countInfo.scoreGroupCnt.forEach {
                totalCount += it
            }
            val progressRoot = holder.getView<ConstraintLayout>(R.id.progressRoot)
            val constraint = ConstraintSet()
            constraint.clone(progressRoot)
            // For buckets [1,0,0,1,2], the total is 4, so the five-star row, with count 2, gets a
            // bar at half the width of progressRoot.
            constraint.constrainPercentWidth(R.id.progress, 1F * item / totalCount)
            constraint.applyTo(progressRoot)
        }
    }

    companion object {
        /**
         * Extra key used both to read the item id here and to pass it to RateAppCenterActivity.
         */
        const val APP_CENTER_ITEM_ID = "APP_CENTER_ITEM_ID"
    }
}
