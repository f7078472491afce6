/*
 * Shows a paged list of inspirational stories from the server, filtered by a frequency sort and a
 * disability filter whose current choices live in InspirationalSortManager. initView wires the
 * toolbar, refresh layout, adapter and sort labels, then loads the first page. loadStory is the
 * one path for first load, pull-to-refresh, load-more and filter changes, and pageNum holds the
 * next page to request. Votes are shown at once and undone if the request fails. EventBus events
 * registered in initView and dropped in onDestroy update comments and votes, reload the list, and
 * remove blocked users' stories and comments.
 */
package com.ralrofen.module_center.inspirational

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.InspirationalSortManager
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.StdInspirationalStoryEntity
import com.ralrofen.common.data.entity.Voter
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.event.TreatmentStoryEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/tabAppCenter/std_inspirational_story")
class InspirationalStoryActivity : BaseActivity() {
    /**
     * Inflated filter icon placed on the right of the toolbar; it stays null until initRightIcon
     * runs.
     */
    private var rightLayout: View? = null
    private lateinit var storyAdapter: BaseQuickAdapter<StdInspirationalStoryEntity, BaseViewHolder>
    private val refreshLayout: SmartRefreshLayout by bind(R.id.smartRefresh)
    private val tvStvStoryTitle: TextView by bind(R.id.tvStoryTitle)
    private val tvShareStoryTip: TextView by bind(R.id.tvShareStoryTip)
    private val tvSortFrequency: TextView by bind(R.id.tv_sort)
    private val tvSortTip: TextView by bind(R.id.tv_sort_tips)
    private val storyList: RecyclerView by bind(R.id.recycler)
    private val tvAddOrEdit: TextView by bind(R.id.tv_add)
    private val ivAddOrEdit: ImageView by bind(R.id.iv_add)
    private val ivAddStory: ImageView by bind(R.id.ivAddStory)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val fab: ImageButton by bind(R.id.fab)
    private val appBarLayout: AppBarLayout by bind(R.id.appbar_layout)
    private val tvNoticeTitle: TextView by bind(R.id.tvNoticeTitle)
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    /**
     * Value (not the label) of the chosen frequency sort sent to getStdStoryList; initText fills
     * it before the first load.
     */
    private var sortFrequency: String = ""
    /**
     * Value of the chosen disability filter sent as the disability parameter; initText fills it
     * before the first load.
     */
    private var sortDisability: String = ""
    /**
     * Page number the next load-more asks for; refresh and filter changes request page 1
     * regardless.
     */
    private var pageNum: Int = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_std_treatment_story
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
            .click {
                finish()
            }
        // Tapping the title scrolls the list to the top and expands the app bar so the header is
        // visible again.
        toolbar.center(
            "${string(R.string.label_inspirational_stories)} (500+)",
            com.ralrofen.common.R.color.text_theme
        ).click {
            storyList.scrollToPosition(0)
            appBarLayout.setExpanded(true)
        }
        initRightIcon()
        // The right icon is added only when initRightIcon produced a view.
        rightLayout?.let { toolbar.right(it) }
        // Registered here and unregistered in onDestroy; both @Subscribe handlers below run on the
        // main thread.
        EventBusHelper.register(this)
        // Pull-to-refresh starts off; dataStatus turns it on once the list has items.
        refreshLayout.setEnableRefresh(false)
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        // The loading view is cast to LinearLayout so its children are centered horizontally.
        dataLoading.loadingView.let { it as LinearLayout }.gravity = Gravity.CENTER_HORIZONTAL
        tvNoticeTitle.text = string(R.string.hint_no_inspire)
        // Order matters: initList creates storyAdapter, which loadStory reads, and initText sets
        // sortFrequency and sortDisability, which the request uses.
        initList()
        initText()
        loadStory(true)
        val textLinkColor = color(com.ralrofen.common.R.color.text_theme)
        // The title becomes a tappable link to the post screen only when the need_hyperlink bool
        // resource is true.
        if (boolean_(com.ralrofen.common.R.bool.need_hyperlink)) {
            tvStvStoryTitle.buildSpannableString {
                addText(string(R.string.inspirational_stories_title), false) {
                    config(textLinkColor, true, false) {
                        goPostStory()
                    }
                }
            }
        }
        // Built from three segments, with the middle one a link that opens the post screen.
        tvShareStoryTip.buildSpannableString {
            addText(string(R.string.inspirational_story_share_start), true)
            addText(string(R.string.sharing_your_story), true) {
                config(textLinkColor, true, false) {
                    goPostStory()
                }
            }
            addText(string(R.string.inspirational_story_share_end), false)
        }
        // The floating button jumps to the top, hides itself and expands the app bar with
        // animation.
        fab.click {
            storyList.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        autoVisPinButton()
    }

    private fun setRefreshHeaderAndFooter(
        mHeader: RefreshHeader,
        mFooter: RefreshFooter
    ) {
        // Any running refresh is finished before the header and footer are replaced.
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        refreshLayout.run {
            setRefreshHeader(mHeader)
            setRefreshFooter(mFooter)
        }
    }

    private fun autoVisPinButton() {
        storyList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                // A scroll offset of 0 means the list is at its top, so the button is hidden; any
                // offset above 0 shows it.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    private fun initText() {
        val context = this@InspirationalStoryActivity
        val textLinkColor = color(com.ralrofen.common.R.color.text_theme)
        tvShareStoryTip.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.app_center_condition_title), true) {
                config(textLinkColor, true, false) {
                    goPostStory()
                }
            }
            addText(string(R.string.treatment_story_share_end), true)
        }

        // With no saved frequency choice, the first entry of the frequency list is used, so that
        // list must not be empty.
        var sortEntity = InspirationalSortManager.instance.sortEntity
        if (sortEntity.key.isEmpty()) {
            sortEntity = InspirationalSortManager.instance.stdFrequencySortList[0]
        }
        val sortDisabilityEntity = InspirationalSortManager.instance.sortDisabilityEntity
        // Same fallback for the disability filter. The fallback is not written back to the
        // manager, only used for the request value.
        val disabilityEntity = if (sortDisabilityEntity.key.isEmpty()) {
            InspirationalSortManager.instance.stdDisabilitySortSortList[0]
        } else {
            sortDisabilityEntity
        }
        // The entry's key is the label shown; its value is what is sent to the server.
        tvSortFrequency.text = sortEntity.key
        val fontFamily = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.mm_hind_medium)
        tvSortFrequency.typeface = fontFamily
        tvSortTip.typeface = fontFamily
        sortFrequency = sortEntity.value
        sortDisability = disabilityEntity.value
        // All three add views open the post screen, and both sort views open the frequency popup.
        listOf(tvAddOrEdit, ivAddStory, ivAddOrEdit).clicks {
            goPostStory()
        }
        listOf(tvSortFrequency, tvSortTip).clicks {
            showFrequencySort()
        }
    }

    private fun initList() {
        storyAdapter = createAdapter()
        storyList.layoutManager = LinearLayoutManager(this)
        storyList.adapter = storyAdapter
        // Load-more continues from pageNum, while refresh restarts at page 1.
        refreshLayout.setOnLoadMoreListener {
            loadStory()
        }
        refreshLayout.setOnRefreshListener {
            loadStory(true)
        }
    }

    /**
     * isRefresh requests page 1 and replaces the list; isChange also clears the list first.
     * Otherwise it requests pageNum and appends. Trace: the first load asks for page 1, and a
     * non-empty result sets pageNum to 2. A load-more then asks for page 2 and moves pageNum to 3.
     * An empty page leaves pageNum unchanged, so the next load-more asks for the same page again.
     */
    private fun loadStory(isRefresh: Boolean = false, isChange: Boolean = false) {
        // Clearing on a filter change removes the old filter's items at once and lets the
        // full-screen loading view appear below.
        if (isChange) {
            storyAdapter.data.clear()
            storyAdapter.notifyDataSetChanged()
            pageNum = 1
        }
        // The full-screen loading view is shown only when nothing is listed; otherwise the refresh
        // header or footer shows progress.
        if (storyAdapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        ApiService.api.getStdStoryList(
            sortFrequency, (if (isRefresh) 1 else pageNum),
            disability = sortDisability
        )
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<MutableList<StdInspirationalStoryEntity>>(null, { resultList ->
                    if (isRefresh || isChange) {
                        // A refresh or filter change replaces the whole list and a filter change
                        // also jumps to the top; load-more appends the page.
                        storyAdapter.setList(resultList)
                        if (isChange) storyList.scrollToPosition(0)
                    } else {
                        storyAdapter.data.addAll(resultList)
                    }
                    storyAdapter.notifyDataSetChanged()
                    dataLoading.showContentView()
                    dataStatus()
                    // pageNum advances only when the page had items: to 2 after page 1 was
                    // reloaded, or by one after a load-more.
                    if (resultList.isNotEmpty()) {
                        if (isRefresh || isChange) {
                            pageNum = 2
                        } else {
                            pageNum++
                        }
                    }
                }, {
                    // The error view with a retry that reloads page 1 appears only when the list
                    // is empty; a failed load-more keeps the items already shown.
                    if (storyAdapter.data.isEmpty()) {
                        dataLoading.showErrorView {
                            loadStory(true)
                        }
                    }
                }, {
                    // This callback stops the refresh indicator for refresh calls and the
                    // load-more indicator for all others.
                    if (isRefresh) {
                        refreshLayout.finishRefresh()
                    } else {
                        refreshLayout.finishLoadMore()
                    }
                })
            )
    }

    /**
     * An empty list shows the empty layout with the no-stories hint and turns off both
     * pull-to-refresh and load-more. After that, the list reloads only through a filter change, an
     * event or the error retry.
     */
    private fun dataStatus() {
        if (storyAdapter.data.isEmpty()) {
            storyAdapter.setEmptyView(R.layout.layout_empty_inspire_story_view)
            storyAdapter.emptyLayout?.let {
                it.findViewById<TextView>(R.id.tvNoticeTitle).text = string(R.string.hint_no_inspire)
            }
            refreshLayout.setEnableRefresh(false)
            refreshLayout.setEnableLoadMore(false)
        } else {
            refreshLayout.setEnableRefresh(true)
            refreshLayout.setEnableLoadMore(true)
        }
    }

    private fun showFrequencySort() {
        // The currently saved entry is passed so the popup can mark it as selected.
        val currentSort = InspirationalSortManager.instance.sortEntity
        val context = this@InspirationalStoryActivity
        AppCenterFilterPopup(
            context, tvSortTip, InspirationalSortManager.instance.stdFrequencySortList,
            currentSort, {
                // isChange compares keys. Picking the same entry again still reloads page 1, but
                // without clearing the list or scrolling to the top.
                val isChange = InspirationalSortManager.instance.sortEntity.key != it.key
                InspirationalSortManager.instance.sortEntity = it
                sortFrequency = it.value
                tvSortFrequency.text = it.key
                loadStory(true, isChange)
            }
        ).show()
    }

    /**
     * Tapping the right icon shows the disability filter popup just below the icon and dims the
     * window to 0.9 alpha. The popup's dismiss listener restores it to 1.
     */
    private fun initRightIcon() {
        rightLayout = LayoutInflater.from(this)
            .inflate(com.ralrofen.common.R.layout.layout_right_filter, null, false).apply {
                click {
                    val location = IntArray(2)
                    this.getLocationOnScreen(location)
                    sortDisabilityPopupWindow.showAtLocation(
                        this, Gravity.NO_GRAVITY, location[0],
                        location[1] + measuredHeight
                    )
                    window.attributes = window.attributes.apply {
                        alpha = 0.9f
                    }
                }
            }
    }

    /**
     * Builds the vote request for the story at index; callers check the bounds first.
     */
    private fun voteStoryItem(index: Int) =
        ApiService.api.voteStdStory(storyAdapter.data[index].storyId)

    private fun goDetails(index: Int, showKeyBoard: Boolean) {
        // Out-of-range indexes are ignored, so a stale click after the list shrank does nothing.
        if (index >= storyAdapter.data.size) return
        go("/tabAppCenter/std_inspirational_story/details") {
            withSerializable("story_entity", storyAdapter.data[index])
            withBoolean("key_show_keyboard", showKeyBoard)
        }
    }

    private fun goPostStory() {
        go("/tabAppCenter/std_inspirational_story/add")
    }

    /**
     * The adapter's callbacks route block, report, vote and detail taps back to this activity by
     * item or position.
     */
    private fun createAdapter() =
        StdInspirationalAdapter(this@InspirationalStoryActivity, {
            block(it)
        }, {
            report(it)
        }).apply {
            setOnVoteClick { position ->
                voteStory(position)
            }
            setGoDetails { index, showKeyBoard ->
                goDetails(index, showKeyBoard)
            }
        }

    private fun voteStory(position: Int) {
        // Out-of-range positions and stories already voted (isVoted == 1) are ignored, so a story
        // cannot be voted twice from here.
        if (position >= storyAdapter.data.size) return
        if (storyAdapter.data[position].isVoted == 1) return
        // The same Voter instance is added below and removed in the failure callback.
        val voter = Voter()
        voteStoryItem(position).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber<BooleanEntity>(null, {
            }, {
                storyAdapter.data[position].apply {
                    isVoted = 0
                    voters.remove(voter)
                }
                storyAdapter.notifyItemChanged(position)
            })
        )
        // The vote is shown at once, before the server answers. The failure callback above
        // resets isVoted and removes the voter added here.
        storyAdapter.data[position].apply {
            isVoted = 1
            // With no logged-in user, the voter keeps its default fields but is still added to the
            // list.
            UserManager.instance.user?.let {
                voter.username = it.username
                voter.avatarThumb = it.avatar
                voter.avatar = it.avatar
                voter.userId = it.userId
            }
            this.voters.add(voter)
        }
        storyAdapter.notifyItemChanged(position)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no event reaches the activity while it is being
        // torn down.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TreatmentStoryEvent) {
        // Only a story present in the current list is updated; events for other stories only act
        // through isRefresh below.
        storyAdapter.data.find { it.storyId == event.storyId }?.let { storyItem ->
            if (event.isAddComment) {
                storyItem.run {
                    // Adding a comment raises the count by one and appends the comment when the
                    // event carries it.
                    commentCnt++
                    event.storyComment?.let { comments.add(it) }
                }
            } else if (event.isDeleteComment) {
                storyItem.run {
                    // Deleting a comment lowers the count by one and removes the comment whose id
                    // matches.
                    commentCnt--
                    comments.removeIf { it.commentId == event.deleteCommentId }
                }
            } else if (event.isVote) {
                storyItem.run {
                    isVoted = 1
                    // A vote event must carry a voter, or the !! throws.
                    voters.add(event.voter!!)
                }
            }
            storyAdapter.notifyDataSetChanged()
        }
        // isRefresh reloads page 1 whether or not the story was found.
        if (event.isRefresh) {
            loadStory(true)
        }
    }

    /**
     * The dialog's first callback blocks the author with the chosen reason. On success it posts
     * UpdateUserStateEvent, which onUpdateUserStateEvent here also receives, so the user's stories
     * and comments leave the list. The trailing lambda opens the report screen.
     */
    private fun block(item: StdInspirationalStoryEntity) {
        BlockUserDialog(this, {
            ApiService.api.blockUser(item.profile.userId, it).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(
                    HttpResultSubscriber<BooleanEntity>(this, {
                        EventBusHelper.post(
                            UpdateUserStateEvent().apply {
                                setBlockedUserId(item.profile.userId)
                            })
                    }, {
                    })
                )
        }) {
            report(item)
        }.show()
    }

    private fun report(item: StdInspirationalStoryEntity) {
        go("/setting/report_feedback", this@InspirationalStoryActivity) {
            withString("user_id", item.profile.userId)
            // For anonymous stories ("1"), the report screen is told to hide its block option.
            if (item.anonymous == "1") {
                withBoolean("hide_block", true)
            }
        }
    }

    /**
     * Created on the first tap of the right icon, so the selected entry it receives is read at
     * that moment.
     */
    private val sortDisabilityPopupWindow: FilterPopupWindow by lazy {
        val filterSelectEntity = InspirationalSortManager.instance.sortDisabilityEntity
        FilterPopupWindow(this, InspirationalSortManager.instance.stdDisabilitySortSortList,
            filterSelectEntity, { sortEntity ->
                val isChange = InspirationalSortManager.instance.sortDisabilityEntity.key != sortEntity.key
                InspirationalSortManager.instance.sortDisabilityEntity = sortEntity
                sortDisability = sortEntity.value
                loadStory(true, isChange)
            }).apply {
            setOnDismissListener {
                window.attributes = window.attributes.apply {
                    alpha = 1f
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Stories by the blocked user are removed, then that user's comments are removed from
        // every remaining story. Each story's commentCnt is lowered by the number removed. For
        // example, 5 comments with 2 by the blocked user leaves 3 comments and a count lowered by
        // 2.
        if (event.isBlocked == 1) {
            if (storyAdapter.data.isNotEmpty()) {
                var isChange = storyAdapter.data.removeAll { item -> item.profile.userId == event.blockedUserId }
                storyAdapter.data.forEach { item ->
                    val originalCommentSize = item.comments.size
                    val isRemove =
                        item.comments.removeIf { it.commentator.userId == event.blockedUserId }
                    if (isRemove) {
                        isChange = true
                    }
                    item.run {
                        commentCnt -= (originalCommentSize - item.comments.size)
                        if (commentCnt < 0) {
                            commentCnt
                        }
                    }
                }
                // The list is redrawn only if a story or comment was removed. dataStatus then
                // shows the empty view if no stories remain.
                if (isChange) {
                    storyAdapter.notifyDataSetChanged()
                }
                dataStatus()
            }
        }
    }
}
