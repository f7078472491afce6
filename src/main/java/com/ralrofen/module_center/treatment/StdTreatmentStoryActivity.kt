/*
 * Shows a paged, sortable list of treatment stories fetched from ApiService, with pull-to-refresh,
 * load-more, voting, blocking and reporting. initView wires the refresh layout, builds the adapter
 * in initList, reads the saved sort choices in initText and then requests page 1. Every later
 * fetch goes through loadStory, which merges results into the adapter and advances pageNum. The
 * two sort choices, frequency and disability, live in the StdTreatmentSortManager singleton and
 * are mirrored in sortFrequency and sortDisability, which loadStory sends with each request.
 * EventBus events from other screens patch loaded stories in place or remove a blocked user's
 * content.
 */
package com.ralrofen.module_center.treatment

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.StdTreatmentSortManager
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.StdTreatmentStoryEntity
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

@Route(path = "/tabAppCenter/std_story")
class StdTreatmentStoryActivity : BaseActivity() {

    /**
     * Filter icon view built by initRightIcon; it stays null until that call, so the toolbar only
     * gets a right view after it has run.
     */
    private var rightLayout: View? = null
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    override fun getLayoutId(): Int {
        return R.layout.activity_std_treatment_story
    }

    internal val refreshLayout: SmartRefreshLayout by bind(R.id.smartRefresh)
    private val tvStvStoryTitle: TextView by bind(R.id.tvStoryTitle)
    private val gpSortFrequency: TextView by bind(R.id.tv_sort)
    internal val storyList: RecyclerView by bind(R.id.recycler)
    private val tvAddOrEdit: TextView by bind(R.id.tv_add)
    private val ivAddOrEdit: ImageView by bind(R.id.iv_add)
    private val ivAddStory: ImageView by bind(R.id.ivAddStory)
    internal val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    internal lateinit var storyAdapter: StdTreatmentStoryAdapter
    /**
     * Value of the chosen frequency sort entry, sent as the first argument of the list request;
     * the entry's key is what the label shows.
     */
    private var sortFrequency = ""
    internal var sortDisability = ""
    private val tvSortTip: TextView by bind(R.id.tv_sort_tips)

    /**
     * Next page that a load-more request asks for; a refresh always asks for page 1 and then sets
     * this to 2.
     */
    internal var pageNum = 1
    private val fab: ImageButton by bind(R.id.fab)
    private val appBarLayout: AppBarLayout by bind(R.id.appbar_layout)
    private val sortDisabilityPopupWindow by lazy {
        val stdDisabilitySortEntity = StdTreatmentSortManager.getInstance().sortDisabilityEntity
        // The popup is created on the first tap of the filter icon. Its callback compares the
        // picked key with the one still stored in the manager before overwriting it, so update is
        // true only when the choice really changed. In that case loadStory clears the list and
        // resets paging.
        val sortDisabilityPopupWindow = FilterPopupWindow(this,
            StdTreatmentSortManager.getInstance().stdDisabilitySortSortList,
            stdDisabilitySortEntity, { entity: FilterSortTypeEntity ->
                val update = entity.key != StdTreatmentSortManager.getInstance().sortDisabilityEntity.key
                StdTreatmentSortManager.getInstance().sortDisabilityEntity = entity
                sortDisability = entity.value
                loadStory(true, update)
            })
        val activity = this
        // Showing the popup dims the window to 0.9 alpha, so dismissing it must restore full
        // opacity.
        sortDisabilityPopupWindow.setOnDismissListener {
            val attributes = activity.window.attributes
            attributes.alpha = 1f
            activity.window.attributes = attributes
        }
        sortDisabilityPopupWindow
    }

    override fun initView() {
        // Registered before any load so events arriving during the first request are not missed;
        // onDestroy unregisters it.
        EventBusHelper.register(this)

        refreshLayout.setEnableRefresh(true)
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)

        (dataLoading.loadingView as LinearLayout).gravity = Gravity.CENTER_HORIZONTAL

        // Order matters: initList creates storyAdapter, which loadStory touches, and initText
        // fills sortFrequency and sortDisability before the first request reads them.
        initList()
        initText()
        loadStory(true)
        toolbar.run {
            left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
            // Tapping the title jumps back to the first story and re-expands the collapsed app
            // bar.
            center("${string(R.string.label_treatment_stories)} (500+)", com.ralrofen.common.R.color.text_theme).click {
                storyList.scrollToPosition(0)
                appBarLayout.setExpanded(true)
            }
            // Must run before the let below, because it is what assigns rightLayout.
            initRightIcon()
            rightLayout?.let {
                right(it)
            }
        }
        fab.click {
            storyList.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true,true)
        }
        autoVisPinButton()
    }

    private fun setRefreshHeaderAndFooter(refreshHeader: RefreshHeader, baseRefreshFooter: RefreshFooter) {
        // A refresh still running is finished before its header is replaced.
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        refreshLayout.setRefreshHeader(refreshHeader)
        refreshLayout.setRefreshFooter(baseRefreshFooter)
    }

    private fun autoVisPinButton() {
        storyList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A scroll offset of 0 means the list is at the top, where the jump-to-top button
                // is pointless.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    private fun initText() {
        // The title is turned into a tappable link to the post screen only when the need_hyperlink
        // resource is true.
        if (boolean_(com.ralrofen.common.R.bool.need_hyperlink)) {
            tvStvStoryTitle.buildSpannableString {
                addText(string(R.string.treatment_story_title), true) {
                    config(color(com.ralrofen.common.R.color.text_theme), true, false) {
                        goPostStory()

                    }
                }
            }
        }

        var stdStoryFrequencyEntity = StdTreatmentSortManager.getInstance().sortEntity
        // An empty key means no choice has been saved yet, so the first entry of the sort list is
        // used as the default.
        if (stdStoryFrequencyEntity.key.isEmpty()) {
            stdStoryFrequencyEntity =
                StdTreatmentSortManager.getInstance().stdFrequencySortList[0] as FilterSortTypeEntity
        }
        var stdDisabilitySortEntity = StdTreatmentSortManager.getInstance().sortDisabilityEntity
        if (stdDisabilitySortEntity.key.isEmpty()) {
            stdDisabilitySortEntity =
                StdTreatmentSortManager.getInstance().stdDisabilitySortSortList[0] as FilterSortTypeEntity
        }

        sortFrequency = stdStoryFrequencyEntity.value
        sortDisability = stdDisabilitySortEntity.value

        listOf(tvAddOrEdit, ivAddOrEdit).clicks {
            goPostStory()
        }
        ivAddStory.click {
            goPostStory()
        }

        gpSortFrequency.text = stdStoryFrequencyEntity.key
        // Both the sort label and its tip open the frequency filter anchored to the tip view.
        listOf(gpSortFrequency, tvSortTip).clicks {
            showFilter(tvSortTip)
        }
    }

    private fun initList() {
        // The two lambdas route the adapter's block and report actions back to this screen.
        storyAdapter = StdTreatmentStoryAdapter({ block(it) },
            { report(it) }).apply {

            setOnVoteClick {
                voteStory(it)
            }

            setGoDetails { position, showKeyBoard ->
                goDetails(position, showKeyBoard)
            }
        }
        storyList.layoutManager = LinearLayoutManager(this)
        storyList.adapter = storyAdapter

        // Load-more calls loadStory with both flags false, so it requests pageNum and appends.
        refreshLayout.setOnLoadMoreListener {
            loadStory()
        }
    }

    private fun showFilter(view: View) {
        val stdStoryFrequencyEntity = StdTreatmentSortManager.getInstance().sortEntity
        AppCenterFilterPopup(this,
            view,
            StdTreatmentSortManager.getInstance().stdFrequencySortList,
            stdStoryFrequencyEntity, { entity ->
                val update = entity.key != StdTreatmentSortManager.getInstance().sortEntity.key
                StdTreatmentSortManager.getInstance().sortEntity = entity
                sortFrequency = entity.value
                gpSortFrequency.text = entity.key
                loadStory(true, update)
            }).show()
    }

    internal fun goPostStory() {
        go("/tabAppCenter/std_story/add")
    }

    internal fun loadStory(isRefresh: Boolean = false, isChange: Boolean = false) {
        // A changed sort empties the list at once, so stale items are not shown under the new
        // order.
        if (isChange) {
            storyAdapter.data.clear()
            storyAdapter.notifyDataSetChanged()
            pageNum = 1
        }
        // The full-screen loader appears only when nothing is listed; an ordinary refresh keeps
        // the current items visible.
        if (storyAdapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        ApiService.api.getStdTreatmentList(
            sortFrequency, if (isRefresh) 1 else pageNum,
            disability = sortDisability
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onNext = { list: List<StdTreatmentStoryEntity> ->
                if (isRefresh || isChange) {
                    // A refresh replaces the items only when the server returned some, so an empty
                    // refresh result leaves the current list in place.
                    if (list.isNotEmpty()) {
                        storyAdapter.setList(list)
                        if (isChange) {
                            storyList.scrollToPosition(0)
                        }
                    } else {
                        storyAdapter.data.addAll(list)
                    }
                } else {
                    storyAdapter.data.addAll(list)
                }
                storyAdapter.notifyDataSetChanged()
                dataLoading.showContentView()
                dataStatus()
                if (list.isNotEmpty()) {
                    // Example: a refresh returning 10 items sets pageNum to 2. The next load-more
                    // asks for page 2 and, if it returns items, moves it to 3. An empty page
                    // leaves pageNum unchanged.
                    if (isRefresh or isChange) {
                        pageNum = 2
                    } else {
                        pageNum++
                    }
                }
            }, onFailure = {
                if (storyAdapter.data.isEmpty()) {
                    // The error view replaces the screen only when there is nothing to show; its
                    // retry starts again from page 1.
                    dataLoading.showErrorView {
                        loadStory(true)
                    }
                }
            }, onComplete = {
                if (isRefresh) {
                    // Every call passing isRefresh true ends the pull-to-refresh animation, and
                    // every other call ends load-more.
                    refreshLayout.finishRefresh()
                } else {
                    refreshLayout.finishLoadMore()
                }
            }))
    }

    private fun voteStory(position: Int) {
        // Ignores positions past the loaded data and stories already voted on, so one story gets
        // at most one vote from this screen.
        if (position >= storyAdapter.data.size) return
        if (storyAdapter.data[position].isVoted == 1) return

        // The vote is shown at once, before the server answers. The onFailure callback reverts it
        // by resetting isVoted and removing this same voter object.
        val storyId = storyAdapter.data[position].storyId
        val voter = Voter()
        ApiService.api.voteTreatmentStory(storyId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onNext = { }, onFailure = {
                storyAdapter.data[position].isVoted = 0
                storyAdapter.data[position].voters.remove(voter)
                storyAdapter.notifyItemChanged(position)
            }))
        storyAdapter.data[position].isVoted = 1
        // Without a logged-in user the voter stays empty but is still added to the voters list.
        val user = UserManager.getInstance().user
        if (user != null) {
            voter.username = user.username
            voter.avatarThumb = user.avatar
            voter.avatar = user.avatar
            voter.userId = user.userId
        }
        storyAdapter.data[position].voters.add(voter)
        storyAdapter.notifyItemChanged(position)
    }

    private fun goDetails(position: Int, showKeyBoard: Boolean) {
        if (position >= storyAdapter.data.size) return
        // Passes the whole story entity as a serializable extra, plus a flag telling the details
        // screen whether to open the keyboard.
        go("/tabAppCenter/std_story/details") {
            withSerializable(
                "story_entity",
                storyAdapter.data[position]).withBoolean("key_show_keyboard", showKeyBoard)
        }
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TreatmentStoryEvent) {
        // Only the first loaded story with the event's id is patched; stories not yet loaded are
        // ignored.
        val stdTreatmentStoryEntity =
            storyAdapter.data.firstOrNull { it.storyId == event.storyId }

        if (stdTreatmentStoryEntity != null) {

            if (event.isAddComment) {
                // The count goes up even when the event carries no comment object to add.
                stdTreatmentStoryEntity.commentCnt++
                if (event.storyComment != null) {
                    stdTreatmentStoryEntity.comments.add(event.storyComment!!)
                }
            } else if (event.isDeleteComment) {

                stdTreatmentStoryEntity.commentCnt -= 1
                stdTreatmentStoryEntity.comments.removeIf { it.commentId == event.commentId }
            } else if (event.isVote) {
                stdTreatmentStoryEntity.isVoted = 1
                stdTreatmentStoryEntity.voters.add(event.voter!!)
            }
            // The whole list is redrawn because the story's position is not tracked here.
            storyAdapter.notifyDataSetChanged()
        }
        // This reload runs whether or not a matching story was found.
        if (event.isRefresh) {
            loadStory(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if (storyAdapter.data.isNotEmpty()) {
                // Removes every story posted by the blocked user; notify records whether anything
                // was removed so the redraw only happens on change.
                var notify = storyAdapter.data.removeAll { it.profile.userId == event.userId }
                storyAdapter.data.forEach {
                    val originCount = it.comments.size
                    if (it.comments.removeIf { comment -> comment.userId == event.userId }) {
                        notify = true
                    }
                    // Example: a story with commentCnt 5 and three loaded comments, two by the
                    // blocked user, drops to one loaded comment, and commentCnt becomes 3.
                    val deleteComments = (originCount - it.comments.size)
                    it.commentCnt -= deleteComments
                    if (it.commentCnt < 0) {
                        it.commentCnt
                    }
                }

                storyAdapter.data.removeAll { it.profile.userId == event.userId }
                if (notify) {
                    storyAdapter.notifyDataSetChanged()
                }
                dataStatus()
            }
        }
    }

    internal fun dataStatus(){
        // With no items the adapter shows the empty layout, and both pull-to-refresh and load-more
        // are switched off until data comes back.
        if (storyAdapter.data.isEmpty()){
            storyAdapter.setEmptyView(R.layout.layout_empty_inspire_story_view)
            refreshLayout.run{
                setEnableRefresh(false)
                setEnableLoadMore(false)

            }
        }else{
            refreshLayout.run {
                setEnableRefresh(true)
                setEnableLoadMore(true)

            }
        }
    }

    private fun block(item: StdTreatmentStoryEntity) {
        // The dialog supplies the argument passed to blockUser, and its report action leads to the
        // same report page as the list's own report button.
        BlockUserDialog(this, block = {
            ApiService.api.blockUser(item.profile.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(this, { }, { }))
        }, report = {
            report(item)
        }).show()
    }

    private fun report(item: StdTreatmentStoryEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.profile.userId)
            // For anonymous stories the report page is told to hide its block option.
            if ("1" == item.anonymous) {
                withBoolean("hide_block", true)
            }
        }
    }

    private fun initRightIcon() {
        // Inflated without a parent, since the toolbar's right() call places it.
        val rightView = LayoutInflater.from(this)
            .inflate(com.ralrofen.common.R.layout.layout_right_filter, null, false)

        rightView.click {
            val vLocation = IntArray(2)
            it.getLocationOnScreen(vLocation)
            // show the popup right below the filter icon
            sortDisabilityPopupWindow.showAtLocation(rightView,
                Gravity.NO_GRAVITY, vLocation[0], vLocation[1] + it.measuredHeight)
            // Dims the screen behind the popup; the popup's dismiss listener resets alpha to 1.
            val attributes = window.attributes
            attributes.alpha = 0.9f
            window.attributes = attributes


        }
        rightLayout = rightView
    }
}
