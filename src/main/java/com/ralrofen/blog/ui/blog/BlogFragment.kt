/*
 * Shows a paged, pull-to-refresh list of blog posts, loaded from one of three requests depending
 * on the arguments: a hashtag feed, the main blog tab (profileId 0) or one user's profile.
 * initView reads the arguments, builds the views and the adapter, then requests the first page;
 * httpRequest stores pageNum, createRequest builds the call, and the result goes through onSuccess
 * to fillData, or through onFailed. EventBus handlers, registered in initView and unregistered in
 * onDestroy, patch adapter rows in place after follows, polls, deletes, blocks, profile edits and
 * uploads. On the main tab or the user's own profile, a header list of cached uploads from
 * PostBlogService sits above the posts.
 */
package com.ralrofen.blog.ui.blog

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.BlogsMoreActionProvider
import com.ralrofen.blog.BlogsMoreActionView
import com.ralrofen.blog.R
import com.ralrofen.blog.entity.CacheBlog
import com.ralrofen.blog.event.BlogFollowEvent
import com.ralrofen.blog.event.BlogStateEvent
import com.ralrofen.blog.event.DeleteCacheBlogEvent
import com.ralrofen.blog.event.UploadBlogEvent
import com.ralrofen.blog.service.PostBlogService
import com.ralrofen.blog.ui.contest.ContestDataGenerator
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.PageScrollTopInterface
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.BlogFilterManager
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.BlogListResultEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.event.AddBlogSettingEvent
import com.ralrofen.common.event.BlogPollEvent
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.guide.GuideHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.provider.IBlogService
import com.ralrofen.common.util.FixScrollLinearManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered with ARouter under this path, so other screens open it by path; the arguments read in
 * initView arrive in the fragment's Bundle.
 */
@Route(path = "/blog/list")
open class BlogFragment : BaseFragment(), IBlogService, PageScrollTopInterface {

    companion object {
        /**
         * Any request made with this page number replaces the list; any other page number appends
         * to it.
         */
        const val START_PAGE_NUM = 1
    }

    /**
     * 0 means the main blog tab (see isBlogTab); otherwise it is the profile being viewed,
     * compared with the logged-in user's id to detect the user's own profile.
     */
    private var profileId: Int = 0
    /**
     * When non-empty, createRequest takes the hashtag branch ahead of every other source, and a
     * tap on this same tag is ignored.
     */
    internal var hashTagId: String = ""
    private var hasFollow: Boolean = false
    /**
     * Stays false until getBlogSetting finds both a name and a description, or until an
     * AddBlogSettingEvent arrives; the add button checks it on every click.
     */
    internal var canPostBlog: Boolean = false
    private var hasContest: Boolean = false
    /**
     * Defaults to true when the argument is absent, unlike the other flags, which default to
     * false.
     */
    internal var hasOtherBlog: Boolean = false
    /**
     * Created only when the has_help_fund resource and the hasContest argument are both true; it
     * puts a contest row at adapter index 0.
     */
    private var contestDataGenerator: ContestDataGenerator? = null
    private val addBlog by bind<ImageView>(R.id.imgAddBlog)
    private val moreActionView by bind<BlogsMoreActionView>(R.id.moreActionView)
    /**
     * These three views are inflated once in initView and swapped in as the adapter's empty view
     * as the load state changes.
     */
    private lateinit var emptyView: View
    private lateinit var errorView: View
    private lateinit var loadingView: View
    internal val srlContent by bind<SmartRefreshLayout>(com.ralrofen.common.R.id.srl_content)
    private val rvList by bind<RecyclerView>(com.ralrofen.common.R.id.rv_list)
    private val backToTopBtn by bind<ImageView>(R.id.backToTop)
    /**
     * Holds the page most recently requested. Load-more raises it before the request, and an empty
     * or failed later page lowers it again, so the next load-more asks for the same page: page 3
     * comes back empty, pageNum returns to 2, and the next load-more requests 3 again.
     */
    protected var pageNum = START_PAGE_NUM
    private lateinit var adapter: BlogAdapter
    /**
     * Assigned only in initHeaderView. The upload and cache-delete handlers return early unless on
     * the blog tab or the user's own profile, which are the cases where initHeaderView runs.
     */
    private lateinit var cacheHeaderView: RecyclerView
    private lateinit var cacheHeaderAdapter: CacheHeaderAdapter
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)

    override fun getLayoutResId(): Int = R.layout.fragment_blog

    override fun initView(root: View) {
        // Argument keys and defaults; a missing Bundle gives the main blog tab with no hashtag.
        profileId = arguments?.getInt("key_profile_id", 0) ?: 0
        hashTagId = arguments?.getString("blog/hashTagBlog/id") ?: ""
        hasFollow = arguments?.getBoolean("hasFollowFeat", false) ?: false
        hasOtherBlog = arguments?.getBoolean("key_has_other_blog", true) ?: true
        hasContest = arguments?.getBoolean("key_has_contest", false) ?: false
        // These views must exist before createAdapter runs, because the adapter starts with
        // loadingView as its empty view.
        loadingView = createLoadingView()
        errorView = createErrorView()
        emptyView = createEmptyView()
        // Pauses and resumes Glide loads while scrolling; onDestroyView removes it.
        rvList.addOnScrollListener(onScrollListener)
        // Refresh and load-more stay off until the first request ends; httpRequest turns them back
        // on in both its success and failure paths.
        setCanRefreshOrLoadMore(false)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        srlContent.setRefreshHeader(BaseListRefreshHeader(requireContext()))
        srlContent.setRefreshFooter(BaseListRefreshFooter(requireContext()))
        backToTopBtn.gone()
        // Shows the back-to-top button whenever the scroll state changes away from the very top,
        // and hides it at offset 0.
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (rvList.computeVerticalScrollOffset() <= 0) {
                    backToTopBtn.visible(false)
                } else {
                    backToTopBtn.visible(true)
                }
            }
        })
        backToTopBtn.click {
            rvList.scrollToPosition(0)
            backToTopBtn.gone()
        }
        rvList.layoutManager = createLayoutManager()
        // The loading view stays as the empty view until fillData or onFailed replaces it.
        adapter = createAdapter().apply {
            setEmptyView(loadingView)
            rvList.adapter = this
        }
        // The settings fetch and the first page request run in parallel; canPostBlog is read only
        // later, when the add button is clicked.
        getBlogSetting()
        httpRequest(START_PAGE_NUM)
        if (boolean(com.ralrofen.common.R.bool.has_help_fund) && hasContest) {
            contestDataGenerator = ContestDataGenerator {
                // Inserts at index 0 so the contest row comes before the posts already loaded.
                adapter.addData(0, it)
            }
        }
        // With no logged-in user none of these branches run, so no header or add-button handler is
        // set. The main tab and the user's own profile get the add handler and the cache header;
        // another user's profile hides the add button and the more-actions view.
        UserManager.instance.user?.apply {
            if (profileId == 0) {
                initAddBlog()
                initHeaderView()
            } else if (profileId == userId.toInt()) {
                addBlog.visible()
                initAddBlog()
                initHeaderView()
            } else {
                addBlog.invisible()
                moreActionView.gone()
            }
        }
        EventBusHelper.register(this)
        // Blocks taps on the list while a refresh or load-more is replacing its rows.
        srlContent.setDisableContentWhenRefresh(true)
        srlContent.setDisableContentWhenLoading(true)
        false && hashTagId.isNotEmpty()
        AnalysisHelper.logEvent("Blogs_Page_View")
        moreActionView.setHashTagId(hashTagId)
    }

    /**
     * Refresh always restarts from page 1; load-more raises pageNum first, and fillData or
     * onFailed lowers it if that page brings nothing.
     */
    protected open fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                httpRequest(START_PAGE_NUM)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                pageNum += 1
                httpRequest(pageNum)
            }
        }
    }

    /**
     * Posting needs existBlog == 1 and canPostBlog, and any other case opens the blog settings.
     * With has_poll, a sort filter whose value contains "poll" opens the poll editor directly, and
     * any other filter shows a guide anchored at the tapped button.
     */
    private fun initAddBlog() {
        addBlog.click {
            val hasBlog = (UserManager.instance.user?.existBlog ?: 0) == 1
            if (hasBlog && canPostBlog) {
                if (boolean(com.ralrofen.common.R.bool.has_poll)) {
                    if (BlogFilterManager.instance.blogFilerEntity.sortTypeEntity.value.contains("poll")) {
                        go("/blog/addPoll")
                    } else {
                        val provider = BlogsMoreActionProvider(it, hashTagId)
                        GuideHelper.with(requireActivity()).addProvider(provider).show()
                    }
                } else {
                    // Without has_poll, opens the regular editor with the current hashtag preset,
                    // which is empty outside hashtag feeds.
                    go("/blog/addBlog2", param = {
                        withString("blog/hashTagBlog/id", hashTagId)
                    })
                }
            } else {
                goBlogSetting()
            }
        }
    }

    internal fun goBlogSetting() {
        go("/blog/setting", param = { })
    }

    /**
     * Fills an empty-state layout and hides each text, button or icon whose value is empty or
     * null. The defaults are computed when the method is called: on the user's own profile a
     * start-blogging button and own-posts text; elsewhere no button, with different text for the
     * main tab and another user's profile. The default button action taps the add button, reusing
     * the checks in initAddBlog.
     */
    protected open fun customEmptyView(
        rootView: View,
        titleStr: String = "",
        block: () -> Unit = { addBlog.performClick() },
        buttonStr: String = if (profileId.toString() == UserManager.instance.user?.userId) {
            string(R.string.label_Start_blogging)
        } else "",
        contentStr: String = if (profileId.toString() == UserManager.instance.user?.userId) {
            getString(com.ralrofen.common.R.string.my_blogs_empty_content)
        } else {
            if (isBlogTab()) {
                string(com.ralrofen.common.R.string.user_blogs__tab_empty_content)
            } else {
                string(com.ralrofen.common.R.string.user_blogs_empty_content)
            }
        },
        iconDrawable: Drawable? = drawable(com.ralrofen.common.R.drawable.icon_companion_empty),
        button2Str: String = "",
        button2Fun: () -> Unit = { goBlogSetting() }
    ) {
        val tvEmptyTitle = rootView.findViewById<TextView>(com.ralrofen.common.R.id.tvEmptyTitle)
        val tvEmptyContent = rootView.findViewById<TextView>(R.id.tvEmptyContent)
        val btReload = rootView.findViewById<CustomUnderlineTextView>(com.ralrofen.common.R.id.btReload)
        val bt02 = rootView.findViewById<Button>(com.ralrofen.common.R.id.bt02)
        val ivIcon = rootView.findViewById<ImageView>(com.ralrofen.common.R.id.ivIcon)
        tvEmptyTitle.text = titleStr
        tvEmptyTitle.visible(titleStr.isNotEmpty())
        tvEmptyContent.text = contentStr
        tvEmptyContent.visible(contentStr.isNotEmpty())
        btReload.text = buttonStr
        btReload.visible(buttonStr.isNotEmpty())
        // Click handlers are attached even when the button is hidden.
        btReload.click { block() }
        bt02.text = button2Str
        bt02.visible(button2Str.isNotEmpty())
        bt02.click { button2Fun() }
        if (iconDrawable != null) {
            ivIcon.setImageDrawable(iconDrawable)
            ivIcon.visible()
        } else {
            ivIcon.gone()
        }
    }

    /**
     * Passes row callbacks in constructor order: open detail, report, confirm delete, block, poll,
     * edit, open hashtag, follow, unfollow, and scroll to a row.
     */
    private fun createAdapter(): BlogAdapter {
        return BlogAdapter(
            this,
            profileId,
            requireActivity(),
            hasFollow,
            hasOtherBlog,
            { item, formNotificationPage ->
                go("/blog/blogDetail", param = {
                    withObject("blog_entity", item)
                    withString("key_blog_id", item.blogId)
                    withBoolean("from_notification_page", formNotificationPage)
                })
            },
            { report(it) },
            {
                deleteDialog(it)
            },
            { blockUser(it) },
            { optionId, blogId -> pollBlog(optionId, blogId) },
            { edit(it) },
            { tag ->
                if (!(hashTagId.isNotEmpty() && hashTagId == tag.id)) {
                    go("/blog/hashTagBlogs", context, param = {
                        withString("blog/hashTagBlog/id", tag.id)
                    })
                }
            },
            {
                // Follow and unfollow callbacks with an empty user id are ignored.
                if (it.isNotEmpty()) {
                    doFollow(it)
                }
            },
            {
                if (it.isNotEmpty()) {
                    unFollow(it)
                }
            },
            { rvList.scrollToPosition(it + adapter.headerLayoutCount) }
        ).apply { headerWithEmptyEnable = true }
    }

    /**
     * On success, marks every row by this author as followed, since one author can have many rows.
     * It then posts BlogFollowEvent, which this fragment also receives through its own handler.
     */
    private fun doFollow(userId: String) {
        ApiService.api
            .blogFollow(userId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this, onSuccess = {
                    adapter.data.forEach {
                        if (it.userId == userId) {
                            it.isFollowed = 1
                            adapter.notifyDataSetChanged()
                        }
                    }
                    EventBusHelper.post(BlogFollowEvent(userId, true))
                    ToastUtils.textToast(
                        string(com.ralrofen.common.R.string.label_follow_author_success),
                        ToastUtils.TOAST_LEVEL_SUCCESS
                    )
                }, onFailed = { }, onDone = { })
            )
    }

    /**
     * Mirrors doFollow: clears the followed flag on every row by this author and posts
     * BlogFollowEvent with false.
     */
    private fun unFollow(userId: String) {
        ApiService.api
            .blogUnFollow(userId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this, onSuccess = {
                    adapter.data.forEach {
                        if (it.userId == userId) {
                            it.isFollowed = 0
                            adapter.notifyDataSetChanged()
                        }
                    }
                    EventBusHelper.post(BlogFollowEvent(userId, false))
                    ToastUtils.textToast(
                        string(com.ralrofen.common.R.string.label_un_follow_author_success),
                        ToastUtils.TOAST_LEVEL_SUCCESS
                    )
                }, onFailed = { }, onDone = { })
            )
    }

    private fun report(item: BlogEntity) {
        go("/setting/report_feedback", requireContext(), param = {
            withObject("blog_entity", item)
        })
    }

    /**
     * Blogs with pcUpdate == 1 only get an info dialog with a single OK button. Others open the
     * contest editor when they carry a contestId, and the regular editor with the entity attached
     * when they don't.
     */
    private fun edit(item: BlogEntity) {
        if (item.pcUpdate == 1) {
            CustomAlertDialog(
                requireContext(),
                content = getString(R.string.label_can_not_edit_pc_blog),
                leftText = "",
                rightText = getString(com.ralrofen.common.R.string.label_ok)
            ).show()
        } else {
            if (item.contest.contestId.isEmpty()) {
                go("/blog/addBlog2", param = {
                    withSerializable("BLOG_EDIT_ENTITY", item)
                })
            } else {
                go("/blog/help_fund_add", param = {
                    withObject("blog_entity", item)
                })
            }
        }

    }

    /**
     * The loading overlay is shown only on the main tab or the user's own profile; delete's onDone
     * dismisses it under the same condition.
     */
    private fun deleteDialog(item: BlogEntity) {
        CustomAlertDialog(
            requireContext(),
            content = getString(R.string.delete_blog_dialog_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                if (isSelfProfile() || isBlogTab()) {
                    showLoading()
                }
                delete(item)
            }
        ).show()
    }

    /**
     * Success doesn't touch the adapter directly; it posts BlogStateEvent with action 1003, and
     * onEvent(BlogStateEvent) removes the matching rows here and in any other registered list.
     */
    private fun delete(blogEntity: BlogEntity) {
        ApiService.api
            .deleteBlog(blogEntity.blogId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this,
                onSuccess = {
                    EventBusHelper.post(BlogStateEvent(blogEntity, 1003))
                },
                onFailed = { },
                onDone = {
                    if (isSelfProfile() || isBlogTab()) {
                        dismissLoading()
                    }
                })
            )
    }

    /**
     * Reads this.pageNum, so httpRequest must set it before calling. Priority is hashtag feed,
     * then the main tab (profileId 0), then the profile's own posts.
     */
    private fun createRequest(): Flowable<HttpResult<BlogListResultEntity>> {
        if (hashTagId.isNotEmpty()) {//获取话题的博客
            return ApiService.api.getBlogsByHashTagId(hashTagId, pageNum)
        } else {
            return if (isBlogTab()) {//获取博客列表
                val params = HashMap<String, String>()
                params["page"] = "$pageNum"
                // Page size sent for the main tab; the other two requests send only the page
                // number.
                params["offset"] = "30"
                if (boolean(com.ralrofen.common.R.bool.moment_blog_need_filter)) {
                    val sortTypeEntity = BlogFilterManager.instance.blogFilerEntity.sortTypeEntity
                    // The "myPost" filter sends the logged-in user's id instead of parsing
                    // key:value pairs.
                    if (sortTypeEntity.value == "myPost") {//我的动态取的是独立的字段
                        val userId = UserManager.instance.user?.userId ?: ""
                        params["find[userId]"] = userId
                    } else {
                        // value 形如 "key1:value1;key2:value2"
                        sortTypeEntity.value.takeIf { it.isNotBlank() }?.split(";")?.forEach { query ->
                            query.takeIf { it.isNotBlank() }?.split(":")?.takeIf { it.size == 2 }?.let {
                                params[it[0]] = it[1]
                            }
                        }
                    }
                }
                ApiService.api.getBlogs(params)
            } else {//获取用户详情的博客列表
                ApiService.api.getBlogs(profileId, pageNum)
            }
        }
    }

    /**
     * Page 1 replaces all rows and, when it is empty, shows the empty view and disables refresh
     * and load-more; this runs after httpRequest has re-enabled them, so the disable wins. Later
     * pages append, and an empty later page lowers pageNum.
     */
    protected open fun fillData(list: List<BlogEntity>, pageNum: Int) {
        adapter.removeEmptyView()
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh()
            adapter.setList(null)
            adapter.setList(list)
            if (list.isEmpty()) {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
                emptyView.findViewById<TextView>(com.ralrofen.common.R.id.tvEmptyTitle).apply {
                    text =
                        if ("Following".equals(BlogFilterManager.instance.blogFilerEntity.sortTypeEntity.key, true)) {
                            string(com.ralrofen.common.R.string.blogs_empty_title)
                        } else {
                            string(com.ralrofen.common.R.string.blogs_empty_title)
                        }
                }
            }
            // setList drops the contest row, so it is inserted again at index 0 after each
            // first-page load.
            contestDataGenerator?.getContest()?.apply {
                adapter.addData(0, this)
            }
        } else {
            srlContent.finishLoadMore()
            if (list.isEmpty()) {
                this.pageNum--
            }
            adapter.addData(list)
        }
    }

    /**
     * The add button shows on the main tab for every result, but on the user's own profile only
     * when the page has rows. An empty first page on the own profile sets the user's hasBlog to 0.
     */
    private fun onSuccess(list: List<BlogEntity>, pageNum: Int) {
        dataLoading.showContentView()
        fillData(list, pageNum)
        val user = UserManager.instance.user
        if (profileId == 0 || (profileId.toString() == user?.userId && list.isNotEmpty())) {
            addBlog.visible()
        }
        if (profileId.toString() == user?.userId && pageNum == START_PAGE_NUM && list.isEmpty()) {
            UserManager.instance.user?.hasBlog = 0
        }
    }

    /**
     * Runs only where the cache header exists. The rate dialog appears at most once, guarded by
     * the stored preference flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UploadBlogEvent) {
        if (!isBlogTab() && !isSelfProfile()) return
        updateHeaderAdapter(event.cacheBlog)
        if (boolean(com.ralrofen.common.R.bool.new_append_rate_rule) && !SharedPreferenceUtil.get(
                "key_is_show_rate_post_blog", false
            )
        ) {
            RateUsDialog(requireContext()).show()
            SharedPreferenceUtil.put("key_is_show_rate_post_blog", true)
        }
    }

    /**
     * Under the Following sort, a follow change alters which posts belong in the list, so refresh
     * is re-enabled and a reload starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlogFollowEvent) {
        adapter.data.forEach {
            if (it.userId == event.userId) {
                it.isFollowed = if (event.isFollowed) 1 else 0
                adapter.notifyDataSetChanged()
            }
        }
        if ("Following".equals(BlogFilterManager.instance.blogFilerEntity.sortTypeEntity.key, true)) {
            setCanRefreshOrLoadMore(true)
            srlContent.autoRefresh()
        }
    }

    /**
     * Marks the voted option as polled and adds one to its count in every row with that blogId.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun blogPollEvent(event: BlogPollEvent) {
        adapter.data.forEach {
            if (it.blogId == event.blogId) {
                it.pollList.find { poll ->
                    poll.optionId == event.optionId
                }?.apply {
                    isPolled = 1
                    cnt += 1
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Posted by the header's delete button. The main adapter is notified too, because the header
     * is one of its rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteCacheBlogEvent) {
        if (!isBlogTab() && !isSelfProfile()) return
        cacheHeaderAdapter.run {
            data.remove(event.cacheBlog)
            notifyDataSetChanged()
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Action 1003 removes the rows, and an emptied list reloads from page 1. Any other action
     * copies the counters and contest from the event entity onto the matching row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlogStateEvent) {
        if (event.action == 1003) {
            adapter.data.removeAll { it.blogId == event.blogEntity.blogId }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                srlContent.autoRefresh()
            }
        } else {
            adapter.data.forEach { imageBlogEntity ->
                if (imageBlogEntity.blogId == event.blogEntity.blogId) {
                    imageBlogEntity.isVoted = event.blogEntity.isVoted
                    imageBlogEntity.comments = event.blogEntity.comments
                    imageBlogEntity.voters = event.blogEntity.voters
                    imageBlogEntity.voteCnt = event.blogEntity.voteCnt
                    imageBlogEntity.commentsCnt = event.blogEntity.commentsCnt
                    imageBlogEntity.viewsCnt = event.blogEntity.viewsCnt
                    imageBlogEntity.contest = event.blogEntity.contest

                    // For action 1001, only the like icon and count of the bound row are updated
                    // instead of rebinding it. A contest row shows contest.voteUp and any other
                    // row shows voteCnt; a count below 1 hides the label. getViewByPosition gives
                    // null when the row isn't bound, and then only the copied fields change.
                    if (event.action == 1001) {//点赞后直接更新点赞视图
                        // The data index is offset by the header rows: header count 1 and index 2
                        // gives position 3.
                        val position = adapter.headerLayoutCount + adapter.data.indexOf(imageBlogEntity)
                        val otherInfoLayout = adapter.getViewByPosition(position, R.id.clOtherInfo)
                        otherInfoLayout?.run {
                            val img = findViewById<LikeAnimView>(R.id.iv_heart)
                            val tvLikeCount = findViewById<TextView>(R.id.tv_like_count)
                            if (img != null && tvLikeCount != null) {
                                val likeCount: Int = if (imageBlogEntity.contest.contestId.isNotEmpty()) {//比赛点赞的计算
                                    imageBlogEntity.contest.voteUp
                                } else imageBlogEntity.voteCnt
                                img.isSelected = imageBlogEntity.isVoted == 1
                                if (likeCount < 1) {
                                    tvLikeCount.invisible()
                                } else {
                                    tvLikeCount.text = likeCount.formatter()
                                    tvLikeCount.visible()
                                }
                            } else return
                        }
                    } else {
                        // Any action other than 1001 rebinds just the row at its header-offset
                        // position.
                        adapter.notifyItemChanged(adapter.headerLayoutCount + adapter.data.indexOf(imageBlogEntity))
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBasicInfo(event: UpdateBasicInfoSuccessEvent) {
        updateMyProfile()
    }

    /**
     * Copies the logged-in user's name, avatar, location and age onto that user's own rows;
     * avatarThumb gets the full avatar. It notifies once, and only if a row matched.
     */
    private fun updateMyProfile() {
        val myInfo = UserManager.instance.user ?: return
        var needUpdate = false
        adapter.data.forEach {
            if (it.userId == myInfo.userId) {
                it.username = myInfo.username
                it.avatarThumb = myInfo.avatar
                it.avatar = myInfo.avatar
                it.location = myInfo.location
                it.age = myInfo.age
                needUpdate = true
            }
        }
        if (needUpdate) {
            adapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeAvatarEvent(event: ChangeAvatarEvent) {
        updateMyProfile()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addBlogSettingEvent(event: AddBlogSettingEvent) {
        // Enables posting directly, without fetching the settings again.
        canPostBlog = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // When nothing is loaded, the handler leaves the current loading or error view alone. If
        // removing the blocked user's rows empties the list, the empty view appears and refresh
        // and load-more are turned off.
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
            adapter.data.removeAll { it.userId == event.userId }
            adapter.notifyDataSetChanged()
        }
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(emptyView)
            setCanRefreshOrLoadMore(false)
        }
    }

    /**
     * Seeds the header with PostBlogService's cached uploads. Existing headers are removed first,
     * so the list holds exactly one cache header.
     */
    private fun initHeaderView() {
        cacheHeaderAdapter = CacheHeaderAdapter().apply {
            setNewInstance(PostBlogService.cacheBlogList.list)
        }
        cacheHeaderView = UIHelper.inflate(context, R.layout.blog_cache_header).findViewById(R.id.blog_header)
        cacheHeaderView.layoutManager = LinearLayoutManager(requireContext())
        cacheHeaderView.addLinearItemDecoration(
            space = dp2Px(3),
            bottom = true
        )
        cacheHeaderView.adapter = cacheHeaderAdapter
        adapter.removeAllHeaderView()
        adapter.addHeaderView(cacheHeaderView)
    }

    /**
     * State 2 removes the entry and reloads the posts: an empty list shows the loading view and
     * requests page 1, and a non-empty list refreshes and scrolls to the top. Any other state
     * replaces the entry that indexOf finds equal, or appends it.
     */
    private fun updateHeaderAdapter(cacheBlog: CacheBlog) {
        when (cacheBlog.state) {
            2 -> {
                cacheHeaderAdapter.run {
                    data.remove(cacheBlog)
                    notifyDataSetChanged()
                }
                adapter.notifyDataSetChanged()
                if (adapter.data.isEmpty()) {
                    adapter.removeEmptyView()
                    adapter.setEmptyView(loadingView)
                    httpRequest(START_PAGE_NUM)
                } else {
                    srlContent.autoRefresh()
                    rvList.scrollToPosition(0)
                }

            }
            else -> {
                cacheHeaderAdapter.data.indexOf(cacheBlog).apply {
                    if (this > -1) {
                        cacheHeaderAdapter.data[this] = cacheBlog
                    } else {
                        cacheHeaderAdapter.data.add(cacheBlog)
                    }
                }
                cacheHeaderAdapter.notifyDataSetChanged()
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Inner class so rows can call the fragment's requireContext and drawable. The progress bar
     * shows only in state 1; the delete and resend buttons and the failure tip show only in state
     * 3.
     */
    inner class CacheHeaderAdapter : BaseQuickAdapter<CacheBlog, BaseViewHolder>(R.layout.blog_cache_header_item) {
        override fun convert(holder: BaseViewHolder, item: CacheBlog) {
            holder.getView<ImageView>(R.id.photo).apply {
                if (item.photoPath.isNotEmpty()) {
                    // Only the first photo path is shown; a post without photos gets the
                    // placeholder image.
                    load(item.photoPath[0])
                } else {
                    setImageDrawable(drawable(com.ralrofen.common.R.drawable.moment_place))
                }
            }
            holder.getView<ProgressBar>(R.id.progress).apply {

                progress = item.progress
                if (item.state == 1) {
                    visible()
                } else {
                    invisible()
                }
            }
            holder.getView<ImageView>(R.id.delete_cache).apply {
                // Handled by onEvent(DeleteCacheBlogEvent), which removes this entry from the
                // header.
                click { EventBusHelper.post(DeleteCacheBlogEvent(item)) }
                visible(item.state == 3)
            }
            holder.getView<ImageView>(R.id.resend_cache).apply {
                // Hands the cached post back to PostBlogService to send again.
                click { PostBlogService.resend(requireContext(), item) }
                visible(item.state == 3)
            }
            holder.getView<TextView>(R.id.failed_tip).visible(item.state == 3)
        }

    }


    override fun onDestroy() {
        // Pairs with the register call in initView, so handlers stop firing once the fragment is
        // destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private fun isBlogTab(): Boolean = profileId == 0

    /**
     * Parses the logged-in user's id as an Int and compares it with profileId.
     */
    private fun isSelfProfile(): Boolean = profileId == UserManager.instance.user!!.userId.toInt()

    private fun blockUser(item: BlogEntity) {
        BlockUserDialog(requireContext(), { reason ->
            // A successful block posts UpdateUserStateEvent, whose handler drops the user's rows.
            ApiService.api.blockUser(item.userId, reason).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(
                this,
                onSuccess = {
                    ToastUtils.textToast(R.string.label_block_success, ToastUtils.TOAST_LEVEL_SUCCESS)
                    EventBusHelper.post(UpdateUserStateEvent(item.userId, 1))
                }))
        }, onReportClick = {
            report(item)
        }).show()
    }

    /**
     * Hook for subclasses; used once in initView, before the adapter is attached.
     */
    protected open fun createLayoutManager(): RecyclerView.LayoutManager {
        return FixScrollLinearManager(context)
    }

    protected open fun createLoadingView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_loading_view)
    }

    /**
     * Tapping the error view shows loading, re-enables refresh and load-more, and restarts from
     * page 1.
     */
    protected open fun createErrorView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_error_view)
            .apply {
                click {
                    adapter.setEmptyView(loadingView)
                    setCanRefreshOrLoadMore(true)
                    httpRequest(pageNum = START_PAGE_NUM)
                }
            }
    }

    /**
     * Stores the page before createRequest reads it. Both outcomes re-enable refresh and load-more
     * before handling the result, so fillData or onUpdate can turn them off again. The callbacks
     * use the pageNum parameter, so each response is handled as the page it asked for, even if
     * this.pageNum changes meanwhile. dismissLoading in onDone closes the overlay that refreshPage
     * may have shown.
     */
    protected open fun httpRequest(pageNum: Int) {
        this.pageNum = pageNum
        createRequest().compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this,
                    onSuccess = {
                        setCanRefreshOrLoadMore(true)
                        onSuccess(it.results, pageNum)
                    },
                    onFailed = {
                        setCanRefreshOrLoadMore(true)
                        onFailed(pageNum)
                    },
                    onDone = {
                        dismissLoading()
                    })
            )
    }

    /**
     * A failed first page replaces the empty view with the error view. A failed later page ends
     * load-more and lowers pageNum, so going from 2 to 3 and failing leaves 2 for the next
     * attempt.
     */
    protected open fun onFailed(pageNum: Int) {
        dataLoading.showContentView()
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh(false)
            adapter.removeEmptyView()
            adapter.setEmptyView(errorView)
        } else {
            srlContent.finishLoadMore(false)
            this.pageNum--
        }
    }

    /**
     * Uses customEmptyView's defaults, which depend on profileId and the user at initView time.
     */
    protected open fun createEmptyView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_my_post_empty_view).apply {
            customEmptyView(this)
        }
    }

    /**
     * Refresh and load-more are always switched together.
     */
    protected open fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.setEnableRefresh(canDo)
        srlContent.setEnableLoadMore(canDo)
    }

    /**
     * When the response reports success, marks the first matching option of the first matching
     * blog as polled and adds one to its count. Unlike the BlogPollEvent handler, this updates
     * only this list.
     */
    private fun pollBlog(optionId: Int, blogId: String) {
        ApiService.api.blogPoll(optionId.toString()).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                if (it.result) {
                    adapter.data.firstOrNull { item ->
                        item.blogId == blogId
                    }?.pollList?.firstOrNull { item ->
                        item.optionId == optionId
                    }?.apply {
                        isPolled = 1
                        cnt += 1
                    }
                    adapter.notifyDataSetChanged()
                }
            }, onDone = {
                dismissLoading()
            }))
    }

    /**
     * Removes the Glide pause/resume listener added in initView.
     */
    override fun onDestroyView() {
        rvList.removeOnScrollListener(onScrollListener)
        super.onDestroyView()
    }

    /**
     * Does nothing before initView has created the adapter. An empty list uses the overlay from
     * showLoading; a filled list shows dataLoading's loading state and jumps to the top. Both
     * reload page 1.
     */
    override fun refreshPage() {
        if (::adapter.isInitialized) {
            if (adapter.data.isEmpty()) {
                showLoading()
                httpRequest(START_PAGE_NUM)
            } else {
                dataLoading.showLoading()
                rvList.scrollToPosition(0)
                httpRequest(START_PAGE_NUM)
            }
        }
    }

    /**
     * Also counts the loading overlay as busy, not just pull-to-refresh or load-more.
     */
    override fun isRequesting(): Boolean {
        return srlContent.isRefreshing || srlContent.isLoading || isLoadingShowing()
    }

    /**
     * Pauses Glide image requests while a fling settles and resumes them when scrolling stops;
     * dragging leaves them as they are.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    Glide.with(this@BlogFragment).resumeRequests()
                }

                RecyclerView.SCROLL_STATE_SETTLING -> {
                    Glide.with(this@BlogFragment).pauseRequests()
                }
            }
        }
    }

    override fun onScrollTop() {
        rvList.scrollToPosition(0)
    }

    /**
     * Posting is allowed when a description and a name each exist, either live or pending: an
     * empty name with namePending "x" and description "y" gives true. A failed call leaves
     * canPostBlog unchanged.
     */
    private fun getBlogSetting() {
        ApiService.api.getBlogSetting()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                canPostBlog = (it.description.isNotEmpty() || it.descriptionPending.isNotEmpty())
                        && (it.name.isNotEmpty() || it.namePending.isNotEmpty())
            }, onFailed = { }, onDone = { }))
    }
}
