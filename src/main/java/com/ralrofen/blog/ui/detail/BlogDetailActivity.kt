/*
 * Shows one blog post, loaded by the id from the launching intent, with its poll, likes, paged
 * comments with nested replies and a comment box. initView reads intent flags, sets up the toolbar
 * and calls getBlogById, whose success stores blogEntity and builds each section in turn. Comment,
 * vote, follow, block and delete actions call the API, patch blogEntity and the adapter data in
 * place, then post bus events that this activity also receives. Reply targeting lives in the
 * parentComment fields, firstLevelCommentId and replyTemp, set by replyComment and cleared after a
 * successful post. Event handlers wait until blogEntity is assigned.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralrofen.blog.ui.detail

import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.Color
import android.graphics.Rect
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.updateLayoutParams
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.blog.YouTubeHelper
import com.ralrofen.blog.event.BlogFollowEvent
import com.ralrofen.blog.event.BlogStateEvent
import com.ralrofen.blog.event.UploadBlogEvent
import com.ralrofen.blog.likeBlog
import com.ralrofen.blog.service.WebInterceptLinkUtils
import com.ralrofen.blog.ui.poll.BlogPollAdapter
import com.ralrofen.blog.ui.poll.BlogVoteAdapter
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.data.entity.BlogCommentEntity
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.BlogPictureInfoEntity
import com.ralrofen.common.data.entity.BlogReplyEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.BlogPollEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.view.nachos.NachoTextView
import com.ralrofen.common.widget.PraiseLayout
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.widget.ThemeImageView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

/**
 * Registered with ARouter at this path; initView expects the string extra key_blog_id and reads
 * the optional boolean extras key_is_show_hidden, key_has_other_blog, key_show_view_count,
 * key_is_like_heart_icon and key_show_keyboard.
 */
@Route(path = "/blog/blogDetail")
class BlogDetailActivity : BaseActivity() {


    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val ivAvatar by bind<ImageView>(R.id.iv_avatar)
    private val tvName by bind<TextView>(R.id.tv_name)
    private val tvLocation by bind<TextView>(R.id.tv_location)
    private val ibMore by bind<ImageButton>(R.id.ib_more)
    private val tvLabel by bind<TextView>(R.id.tvLabel)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val tvContent by bind<TextView>(R.id.tv_content)
    private val photoRecycler by bind<RecyclerView>(R.id.photos)
    private val photoNum by bind<TextView>(R.id.photo_num)
    private val ivHeart by bind<LikeAnimView>(R.id.ib_heart_backUp)
    private val ivLikeHeart by bind<ImageView>(R.id.iv_like_heart)
    private val praiseLayout by bind<PraiseLayout>(R.id.praiseLayout)
    private val tvLikeCount by bind<TextView>(R.id.tv_like_count)
    private val recyclerComments by bind<RecyclerView>(R.id.recycler_comments)
    internal val etComment by bind<NachoTextView>(R.id.et_comment)
    internal val tvPost by bind<TextView>(R.id.tv_post)
    private val refreshLayout by bind<SmartRefreshLayout>(R.id.refresh)
    private val frYoutube by bind<ConstraintLayout>(R.id.fr_youtube)
    private val nsvTopView by bind<NestedScrollView>(R.id.nsv_top)
    private val lnlPoll by bind<LinearLayout>(R.id.lnlPoll)
    private val rvVoteList by bind<RecyclerView>(R.id.rvVoteList)
    private val tvViewCount by bind<TextView>(R.id.tv_view_count)
    private val ivView by bind<ThemeImageView>(R.id.iv_view)
    private val spaceIcon by bind<Space>(R.id.space_icon)
    /**
     * Assigned in initRecyclerComments from the inflated comment-count header, so setCommentCount
     * can only run after that method has built the list.
     */
    private lateinit var tvCommentCount: TextView
    /**
     * Button of the shared empty and error layout; its click, set in initView, only finishes the
     * activity.
     */
    private val tvGoBack by bind<TextView>(com.ralrofen.common.R.id.emptyButton)


    /**
     * Set only in getBlogById's success callback and then changed in place by every action; code
     * that can run before the first load ends must check ::blogEntity.isInitialized, as the event
     * handlers and initRightMenu do.
     */
    lateinit var blogEntity: BlogEntity
    private lateinit var blogId: String
    /**
     * Next comment page for loadComments; getBlogById resets it to 1 and loadComments raises it by
     * one after each full page of pageSize items.
     */
    private var page = 1
    private val pageSize = 20

    /**
     * Set in initBlogView by comparing the blog's userId with the signed-in user's;
     * showBottomDialog uses it to choose between owner actions and visitor actions.
     */
    private var isMineBlog: Boolean = false

    /**
     * Usernames matched case-insensitively against the author's name; a match hides the location
     * line, disables profile navigation, drops the block and report items, and in initBlogContent
     * passes the content through WebInterceptLinkUtils.
     */
    private val supportArray = StringUtils.getStringArray(com.ralrofen.common.R.array.support_username)
    internal lateinit var commentsAdapter: BlogDetailCommentsAdapter
    /**
     * Reply target written by replyComment: the comment being answered, its author's name and id.
     * parentCommentId is sent as the parent in postComment, and all three are cleared after a
     * successful post.
     */
    var parentCommentUserId: String? = null
    var parentCommentUserName: String? = null
    var parentCommentId: String? = null
    /**
     * Top-level comment whose replies list receives a posted reply; it equals parentCommentId when
     * answering a top-level comment and is the enclosing comment when answering a reply.
     */
    var firstLevelCommentId :String?= null
    private var baseRefreshFooter: BaseListRefreshFooter? = null

    /**
     * From key_is_show_hidden; when false, a hidden author's location line shows empty text
     * instead of the hidden label.
     */
    private var showHidden = true
    /**
     * From key_has_other_blog; decides whether the visitor menu offers the author's other posts.
     */
    private var hasOtherBlogs = true

    private var replyTemp: String = ""


    override fun getLayoutId(): Int {
        return R.layout.activity_blog_detail
    }

    /**
     * Runs setup in a fixed order: registers for bus events, reads the intent extras, adjusts the
     * optional views, attaches the load-more footer, builds the toolbar (which creates rightMenu)
     * and only then starts the blog request, so the request's error path can hide rightMenu.
     */
    override fun initView() {
        EventBusHelper.register(this)

        showHidden = intent.getBooleanExtra("key_is_show_hidden", true)
        hasOtherBlogs = intent.getBooleanExtra("key_has_other_blog", true)
        blogId = intent.getStringExtra("key_blog_id") ?: ""

        // A missing or empty blog id closes the screen.
        if (blogId.isEmpty()) {
            finish()
        }

        // Defaults to true; passing false hides the eye icon, the view count and the spacer
        // between them.
        val isShowViewCount = intent.getBooleanExtra("key_show_view_count", true)


        if (!isShowViewCount) {
            ivView.gone()
            tvViewCount.gone()
            spaceIcon.gone()
        }

        // When true the animated heart becomes invisible, keeping its space, and the static heart
        // shows instead; initLikeUsers sets both to the same selected state and gives both the
        // same click.
        val isLikeHeartIcon = intent.getBooleanExtra("key_is_like_heart_icon", false)

        if (isLikeHeartIcon) {
            ivHeart.invisible()
            ivLikeHeart.visible()
        }

        // Footer drawn by the refresh layout while loadComments fetches the next page.
        baseRefreshFooter = BaseListRefreshFooter(this)
        refreshLayout.setRefreshFooter(baseRefreshFooter!!)

        initToolBar()
        getBlogById(true)


        tvGoBack.click {
           finish()
        }


    }

    private lateinit var rightMenu: View

    /**
     * Shows the video frame only for a non-empty URL; if YouTubeHelper finds no video id the
     * method returns after making the frame visible. Otherwise a player view and a transparent
     * overlay are added to frYoutube, the overlay is constrained over the player, and the player
     * is attached to the activity lifecycle.
     */
    private fun initYoutube(youtubeUrl: String) {
        if (youtubeUrl.isNotEmpty()) {
            frYoutube.visible()

            val videoId = YouTubeHelper.getVideoId(youtubeUrl) ?: return

            var youtubeView: YouTubePlayerView? = null
            var youTubePlayer: YouTubePlayer? = null
            var overlayView: View? = null

            // Posted so the frame's width is known after layout; the height becomes 9/16 of it
            // with integer division, e.g. a width of 1080 gives 1080 / 16 = 67, times 9 = 603.
            frYoutube.post {
                frYoutube.updateLayoutParams {
                    val width = frYoutube.width
                    height = width / 16 * 9
                }
            }

            // Overlay placed over the player that takes the taps; a tap calls play on the player
            // captured in onReady and does nothing before onReady has run.
            overlayView = View(this).apply {
                id = R.id.overlay_view
                post {
                    isFocusable = true
                    isClickable = true//消息拦截
                    click {
                        youTubePlayer?.play()
                    }
                }
            }

            // On ready the player is kept for the overlay's tap and the video is cued at 0
            // seconds, which loads it without starting playback.
            youtubeView = YouTubePlayerView(this).apply {
                id = R.id.youtube_player
                addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                    override fun onReady(player: YouTubePlayer) {
                        youTubePlayer = player
                        player.cueVideo(videoId, 0f)
                    }
                })
            }
            frYoutube.addView(youtubeView)
            frYoutube.addView(overlayView)

            // Cloned from the current layout so existing constraints stay; the player is pinned to
            // the frame's top and the overlay's four edges to the player's, so the overlay covers
            // exactly the player.
            val constraintSet = ConstraintSet();
            constraintSet.clone(frYoutube)
            constraintSet.connect(youtubeView.id, ConstraintSet.TOP, frYoutube.id, ConstraintSet.TOP);
            constraintSet.connect(overlayView.id, ConstraintSet.START, youtubeView.id, ConstraintSet.START);
            constraintSet.connect(overlayView.id, ConstraintSet.END, youtubeView.id, ConstraintSet.END);
            constraintSet.connect(overlayView.id, ConstraintSet.TOP, youtubeView.id, ConstraintSet.TOP);
            constraintSet.connect(overlayView.id, ConstraintSet.BOTTOM, youtubeView.id, ConstraintSet.BOTTOM);
            constraintSet.applyTo(frYoutube)

            // The player view observes the activity lifecycle, so the library can react to the
            // activity's lifecycle events.
            lifecycle.addObserver(youtubeView)

        } else {
            frYoutube.gone()
        }
    }

    /**
     * Loads the blog and rebuilds the screen from it; showLoading chooses whether the full-screen
     * spinner appears, and the UploadBlogEvent handler reloads without it. On success it stores
     * the entity, shows the right menu, adds one to viewsCnt locally so the shown count includes
     * this visit, resets paging, re-enables load-more, then runs initBlogView and initYoutube.
     */
    private fun getBlogById(showLoading: Boolean) {
        if (showLoading) {
            dataLoading.showLoading()
        }
        ApiService.getApi().getBlogById(blogId)
            .compose(RxUtil.ioMain()).subscribe(object :
                HttpResultSubscriber<BlogEntity>(onSuccess = {

                    blogEntity = it
                    initRightMenu()
                    blogEntity.viewsCnt = blogEntity.viewsCnt + 1;

                    dataLoading.showContentView()
                    page = 1
                    refreshLayout.setEnableLoadMore(true)
                    initBlogView()
                    initYoutube(it.youtubeUrl)



                }, onError = {
                    if (it.isNetError) {
                        // A network failure offers a retry that repeats the full load with the
                        // spinner; any other failure shows the empty view, whose click listener is
                        // empty. Both failure paths hide the toolbar menu.
                        dataLoading.showErrorView(string(com.ralrofen.common.R.string.cant_connect) + " " + string(com.ralrofen.common.R.string.tap_to_retry))
                        dataLoading.setErrorClickListener {
                            getBlogById(true)
                        }

                    } else {
                        dataLoading.showEmptyView()
                        dataLoading.setEmptyClickListener {

                        }
                    }
                    rightMenu.gone()

                }, onCompleted = {

                }) {})
    }

    /**
     * Ownership is decided before the sections are built, since showBottomDialog reads isMineBlog;
     * with no signed-in user the comparison is with null and never matches, so the blog counts as
     * someone else's.
     */
    private fun initBlogView() {
        isMineBlog =
            blogEntity.userId == UserManager.getInstance().user?.userId

        initBlogHeader()
        initBlogContent()
        initBlogVote()
        initLikeUsers()
        initRecyclerComments()
        initInputComment()

        val showKeyboard = intent.getBooleanExtra("key_show_keyboard", false)


    }

    /**
     * Rebuilds the poll section from scratch, also after pollBlog succeeds. With no options it is
     * hidden. If any option has polled == 1 the results adapter gets the summed count; otherwise
     * the voting adapter sends the tapped option's id to pollBlog. Example: counts 3, 5 and 2 give
     * pollTotal 10.
     */
    private fun initBlogVote() {
        // Nested scrolling is off so the list scrolls together with its parent instead of on its
        // own.
        rvVoteList.isNestedScrollingEnabled = false
        if (blogEntity.pollList.isEmpty()) {
            lnlPoll.gone()
            return
        }
        lnlPoll.visible()
        rvVoteList.layoutManager = LinearLayoutManager(this)
        // Decoration is added only on the first build, because this method runs again after a vote
        // and each run would otherwise add another spacing.
        if (rvVoteList.itemDecorationCount <= 0) {
            rvVoteList.addLinearItemDecoration(
                offsetHorizontal = 10.dp2Px()
            )
        }

        var pollTotal = 0;
        for (blogPoll in blogEntity.pollList) {
            pollTotal += blogPoll.cnt
        }

        if (blogEntity.pollList.any {
                it.polled == 1
            }) {

            rvVoteList.adapter = BlogPollAdapter(pollTotal).apply {
                setNewInstance(blogEntity.pollList)
            }
        } else {
            rvVoteList.adapter = BlogVoteAdapter().apply {
                setNewInstance(blogEntity.pollList)
                setOnItemClickListener { adapter, view, position ->
                    pollBlog(blogEntity.pollList[position].optionId)
                }
            }
        }


    }

    private fun pollBlog(optionId: Int) {
        showLoading()
        ApiService.getApi().blogPoll(optionId.toString()).compose(RxUtil.ioMain())
            .subscribe(object : HttpResultSubscriber<BooleanEntity>(onSuccess = {
                dismissLoading()
                if (it.result) {
                    // On a true result the chosen option is marked polled and its count raised
                    // locally, so the rebuild below switches to the results adapter without
                    // refetching; a false result changes nothing.
                    blogEntity.pollList.firstOrNull {
                        it.optionId == optionId
                    }?.apply {
                        polled = 1
                        cnt += 1
                    }

                    initBlogVote()

                    // The bus carries the blog id and chosen option so other screens showing this
                    // blog can update their poll.
                    EventBusHelper.post(BlogPollEvent(blogEntity.blogId, optionId))

                }
            }, onError = {
                dismissLoading()
            }) {

            })
    }


    /**
     * Fills avatar, name and location. Hidden blogs (needHidden) get the hidden avatar and grey
     * text. The author counts as a support account when the name after deleteSugar equals an entry
     * of supportArray ignoring case; such accounts get no location line and no profile navigation,
     * and the flag is passed on to the more dialog.
     */
    private fun initBlogHeader() {
        ivAvatar.load(
            if (blogEntity.needHidden())
                com.ralrofen.common.R.drawable.hidden_circle
            else {
                blogEntity.avatarThumb
            },
            "option_circle",
            false,
            placeHolder = com.ralrofen.common.R.drawable.svg_man_circle,
            error = com.ralrofen.common.R.drawable.svg_man_circle
        )
        var isSupport = false
        // The display name may be uppercased per the username_need_cap resource, while the support
        // check compares the value before uppercasing; the case-insensitive comparison gives the
        // same answer either way.
        tvName.text = com.ralrofen.common.util.StringUtils.deleteSugar(blogEntity.username).let {
            val name = if (tvName.boolean(com.ralrofen.common.R.bool.username_need_cap)) {
                it.uppercase(Locale.ROOT)
            } else {
                it
            }
            for (username in supportArray) {
                if (username.equals(it, true)) {
                    isSupport = true
                }
            }

            if (blogEntity.needHidden()) {
                tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.color_888888))
            } else {
                tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_theme))
            }


            name
        }

        // Hidden blogs show the hidden label, or empty text when showHidden is false; others show
        // the address, age and gender combined by UserHelper. In both branches the line is hidden
        // for support accounts.
        blogEntity.location.toDotAddress().let { location ->
            if (blogEntity.needHidden()) {
                tvLocation.setTextColor(tvLocation.color(com.ralrofen.common.R.color.color_888888))
                tvLocation.text = if (showHidden) string(com.ralrofen.common.R.string.label_hidden_small) else ""
                tvLocation.visible(!isSupport)
            } else {
                tvLocation.setTextColor(tvLocation.color(com.ralrofen.libs.R.color.text_theme))
                tvLocation.text = UserHelper.getAddress2Age2Gender(
                    location,
                    blogEntity.age,
                    blogEntity.gender
                )
                tvLocation.visible((!isSupport && !blogEntity.needHidden()))
            }
        }


        // The header's own more button is kept hidden; the toolbar menu wired in initRightMenu
        // opens the same dialog.
        ibMore.visible(false)

        ibMore.click {
            showBottomDialog(blogEntity, isSupport)
        }

        // Avatar, name and location open the author's profile, passing whether the blog is hidden;
        // for support accounts the tap does nothing.
        listOf<View>(ivAvatar, tvName, tvLocation).clicks {
            if (!isSupport) {
                goProfile(
                    userId = blogEntity.userId,
                    pageFrom = "blog",
                    isHidden = blogEntity.needHidden(),
                    context = this
                )
            }
        }
    }


    /**
     * Returns split as a SpannableString in which each occurrence of each blog hashtag text is a
     * clickable span opening the hashtag feed for that text. Hashtags are deduplicated by id
     * first. Any exception is printed and the spans made so far are returned. Example: split "#a
     * hi #a" with tag "#a" gives spans over 0–2 and 6–8.
     */
    private fun showTagWithContent(item: BlogEntity, split: String): SpannableString {
        val span = SpannableString(split)
        try {
            val realHashList = item.hashtag.distinctBy {
                it.id
            }
            for (tagE in realHashList) {
                if (split.length > 0 && split.contains(tagE.descr)) {
                    // The returned number is used as how many occurrences to span; a value of zero
                    // or less skips the tag.
                    val startIndex =
                        com.ralrofen.common.util.StringUtils.getStringCount(split, tagE.descr)

                    if (startIndex > 0) {

                        var lastIndex = 0
                        var index = 0;
                        // Each pass searches from just past the previous match, so repeated tags
                        // each get their own span; the match is case-sensitive.
                        repeat(startIndex) { i ->
                            index = split.indexOf(tagE.descr, lastIndex, false)

                            span.setSpan(
                                MasonClickableSpan(
                                    color = color(com.ralrofen.common.R.color.text_theme),
                                    onClick = {
                                        go("/blog/hashTagBlogs", this) {
                                            withString("key_hash_tag", tagE.descr)
                                        }
                                    }), index, index + tagE.descr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            // Moves the search start past this match; with "#a" found at 0, the
                            // next search starts at 2.
                            lastIndex = index + tagE.descr.length
                        }

                    }
                }
            }


        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return span
    }


    /**
     * Pending title and content, when non-empty, are shown instead of the published ones. Hashtags
     * missing from the content are prepended to it, hashtags become clickable, support accounts
     * get their links processed, and the photo pager is built.
     */
    private fun initBlogContent() {
        val title = blogEntity.titlePending.ifEmpty {
            blogEntity.title
        }

        var content = blogEntity.contentPending.ifEmpty {
            blogEntity.content
        }
        // tvLabel is updated only inside this branch: it shows the contest tag value when the blog
        // has a contest id and is hidden otherwise.
        if (blogEntity.hashtag.isNotEmpty()) {

            val blogTagEntity = AppCenterManager.getInstance().blogContestTag

            if (blogEntity.contest.contestId.isEmpty()) {
                tvLabel.gone()
            } else {
                tvLabel.visible()
                tvLabel.text = blogTagEntity?.value

            }


            val tagSb = StringBuilder();

            blogEntity.hashtag.forEach {
                // Tags not already in the text, apart from the contest tag, are prepended, each
                // followed by a space. Example: tags "#x" and "#y" with content "hello #y" give
                // "#x hello #y".
                if (!content.contains(it.descr) && it.descr != blogTagEntity?.value) {
                    tagSb.append(it.descr).append(" ");
                }
            }

            content = tagSb.append(content).toString()

        }


        // LinkMovementMethod lets the clickable spans receive taps, and the transparent highlight
        // stops a coloured box appearing on press.
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        tvContent.highlightColor = Color.TRANSPARENT
        val sb = if (blogEntity.hashtag.isEmpty()) {
            content.cleanString()
        } else {
            showTagWithContent(blogEntity, content.cleanString())
        }
        tvContent.text = sb
        tvTitle.text = title


        // For support accounts the already spanned text is wrapped again by
        // WebInterceptLinkUtils.makeSpanText, so the hashtag spans are built first and this step
        // works on their result.
        val supportArray = this.resources.getStringArray(com.ralrofen.common.R.array.support_username)
        for (username in supportArray) {
            if (username.equals(blogEntity.username, true)) {
                val text = tvContent.text
                val span = SpannableString(text)
                tvContent.movementMethod = LinkMovementMethod.getInstance()
                tvContent.text =
                    WebInterceptLinkUtils.makeSpanText(this, blogEntity.userId, span)
                tvContent.highlightColor = Color.TRANSPARENT
            }
        }

        // Without pictures both the pager and counter are hidden. Otherwise a horizontal list with
        // a PagerSnapHelper shows one picture per page, and the counter, visible only for more
        // than one picture, starts at "1/N".
        photoRecycler.apply {
            when {
                blogEntity.picsInfo.isEmpty() -> {
                    photoNum.gone()
                    gone()
                }
                else -> {
                    photoNum.text = "1/" + blogEntity.picsInfo.size
                    photoNum.visible(blogEntity.picsInfo.size > 1)
                    photoRecycler.visible()

                    photoRecycler.addGridItemDecoration(
                        horizontalSpacing = 5.dp2Px(),
                        verticalSpacing = 5.dp2Px()
                    )

                    layoutManager = LinearLayoutManager(this@BlogDetailActivity, LinearLayoutManager.HORIZONTAL, false)
                    // The fling listener is cleared first because attachToRecyclerView throws when
                    // another fling listener is already set, which is the case when this method
                    // runs again on a reload.
                    onFlingListener = null
                    val snapHelper = PagerSnapHelper()
                    snapHelper.attachToRecyclerView(this)
                    // The adapter receives the full picture count so it can cap the display at
                    // nine. A tap opens the full-screen preview at that position with every
                    // picture URL, the like state, the like count (contest votes for contest
                    // blogs) and the comment count; its delete, comment and like callbacks are
                    // empty.
                    adapter = BlogItemPicturePagerAdapter(blogEntity.picsInfo.size).apply {
                        setNewInstance(blogEntity.picsInfo.toMutableList())
                        notifyDataSetChanged()
                        setOnItemClickListener { adapter, view, position ->

                            val totalVote = if (blogEntity.contest.contestId.isNotEmpty()) {
                                blogEntity.contest.voteUp
                            } else {
                                blogEntity.voteCnt
                            }

                            val entity = PreviewTimeLineBlogEntity(
                                timeLineBlogId = blogEntity.blogId,
                                blogMomentsPictureUrls = blogEntity.picsInfo.map {
                                    it.url
                                },
                                liked = blogEntity.isVoted,
                                userId = blogEntity.userId,
                                likeCnt = totalVote,
                                commentCnt = blogEntity.commentsCnt

                            )

                            PicturePreviewDialog(context = this@BlogDetailActivity,
                                data = entity,
                                index = position,
                                delete = {

                                },
                                comment = {

                                },
                                like = {

                                }).show()


                        }
                    }

                    photoRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)
                            // When the scroll state changes the counter is set from the first
                            // visible position plus one, so settling on the third of five pictures
                            // shows "3/5".
                            photoNum.text = ((recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() + 1).toString() + "/" + (recyclerView.adapter?.itemCount ?: 0)
                        }
                    })


                }
            }
        }
    }

    /**
     * Also runs when the BlogStateEvent handler copies vote changes in. Both hearts mirror
     * isVoted. The shown count is the contest's voteUp for contest blogs and voteCnt otherwise,
     * empty at zero; the view count is formatted and includes the local increment from
     * getBlogById.
     */
    private fun initLikeUsers() {
        ivHeart.isSelected = blogEntity.isVoted == 1
        ivLikeHeart.isSelected = blogEntity.isVoted == 1

        arrayOf<View>(ivHeart, ivLikeHeart).clicks {
            // Passes true when the blog is not currently voted (isVoted != 1) and false when it
            // is.
            likeBlog(blogEntity, blogEntity.isVoted != 1)
        }
        val totalVote = if (blogEntity.contest.contestId.isNotEmpty()) {
            blogEntity.contest.voteUp
        } else {
            blogEntity.voteCnt
        }
        if (totalVote > 0) {
            tvLikeCount.text = totalVote.toString()
        } else {
            tvLikeCount.text = ""
        }

        tvViewCount.text = if (blogEntity.viewsCnt > 0) {
            "${blogEntity.viewsCnt.formatter()}"
        } else {
            ""
        }

        val avatarList = ArrayList<String>()

        blogEntity.voters.forEach {
            if (it.needHidden()) {
                avatarList.add("")
            } else {
                avatarList.add(it.avatar)
            }
        }

    }


    /**
     * Comments use only load-more, not pull-to-refresh. The adapter's constructor callbacks handle
     * reply rows (delete after confirmation, report, block, reply), while the child-click listener
     * handles top-level rows. A header holding the comment count is inflated and tvCommentCount
     * points at it.
     */
    private fun initRecyclerComments() {

        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            loadComments()
        }
        commentsAdapter = BlogDetailCommentsAdapter(

            deleteReply = { it, parentCommentId ->
                CustomAlertDialog(this,
                    message = string(com.ralrofen.common.R.string.delete_blog_moment_comments_tips),
                    leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                    rightText = string(com.ralrofen.common.R.string.label_ok),

                    leftAction = {

                    },
                    rightAction = {
                        deleteCommentReply(it, parentCommentId)

                    }).show()
            }, reportReply = {
                report(it.userId)
            }, blockReply = {
                blockUser(it.userId)
            }, replyEntity = { it, parentCommentId ->
                if (it.userId == UserManager.getInstance().user?.userId) {
                    // Tapping one's own reply starts nothing; otherwise the tapped reply becomes
                    // the target and its top-level comment id is passed so the new reply lands in
                    // that thread.
                    return@BlogDetailCommentsAdapter
                }
                replyComment(it.commentId, it.username, it.userId, parentCommentId)
            })

        // Only taps on these child ids reach the listener below.
        commentsAdapter.addChildClickViewIds(
            R.id.tv_item_detail_comment_content,
            R.id.ibMore,
            R.id.ivAvatar,
            R.id.tvName,
            R.id.tvExpand
        )
        // position indexes the data list; the header sits above it, so notify calls add
        // headerLayoutCount to get the adapter position.
        commentsAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item = commentsAdapter.getItem(position)
            when (view.id) {
                // Tapping someone else's comment text starts a reply to it; no first-level id is
                // passed, so replyComment uses the comment's own id.
                R.id.tv_item_detail_comment_content -> {
                    if (!item.isSelf()) {
                        replyComment(item.commentId, item.username, item.userId)
                    }
                }
                // The more dialog offers delete for one's own comment and block or report for
                // anyone else's.
                R.id.ibMore -> {
                    MoreDialog.Builder(this)
                        .apply {
                            if (item.isSelf()) {
                                addDeleteItem {
                                    deleteComment(item)
                                }
                                cancelButton()
                                    .build()
                                    .show()
                            } else {
                                addBlockItem {
                                    blockUser(item.userId)
                                }
                                addReportItem {
                                    report(item.userId)
                                }
                                cancelButton()
                                    .build()
                                    .show()
                            }

                        }

                }
                R.id.ivAvatar,
                R.id.tvName,
                -> {
                    goProfile(userId = item.userId, pageFrom = "blog", isHidden = item.needHidden(), context = this)
                }
                // Marks the row as loading and redraws it, then fetches the next reply page; the
                // same adapter position is redrawn when the request ends.
                R.id.tvExpand -> {
                    val item = commentsAdapter.getItem(position)
                    item.isLoading = true
                    commentsAdapter.notifyItemChanged(commentsAdapter.headerLayoutCount + position)

                    getBlogRepliesByComment(item = item, notifyItemPosition = commentsAdapter.headerLayoutCount + position)

                }
            }


        }

        // The empty view is replaced rather than stacked, since this method runs again on every
        // reload.
        commentsAdapter.removeEmptyView()
        commentsAdapter.setEmptyView(getCommentsEmptyView())

        // Later code adds to blogEntity.comments and then only notifies the adapter, so it depends
        // on the list given here being the adapter's data.
        commentsAdapter.setNewInstance(blogEntity.comments)


        // Header with the comment count, shown above the comment rows.
        val inflate = UIHelper.inflate(this@BlogDetailActivity, R.layout.layout_comment_count)
        tvCommentCount = inflate.findViewById(R.id.tvCommentCount)
        tvCommentCount.textSize = 14f
        setCommentCount()
        commentsAdapter.addHeaderView(inflate)

        recyclerComments.adapter = commentsAdapter
        recyclerComments.layoutManager = LinearLayoutManager(this)
    }


    /**
     * Requests the reply page stored on the comment, appends the result to its replies and moves
     * its page forward by one; on failure only the loading flag is cleared. The row at
     * notifyItemPosition, an adapter position that includes the header, is redrawn either way.
     */
    private fun getBlogRepliesByComment(item: BlogCommentEntity, notifyItemPosition: Int) {
        ApiService.getApi().getBlogRepliesByComment(item.commentId, item.currentReplyPage).compose(RxUtil.ioMain()).subscribe(object : HttpResultSubscriber<List<BlogReplyEntity>>(this@BlogDetailActivity, onSuccess = {

            item.isLoading = false
            item.currentReplyPage = item.currentReplyPage + 1;
            item.replies.addAll(it)
            commentsAdapter.notifyItemChanged(notifyItemPosition)
        }, onError = {
            item.isLoading = false
            commentsAdapter.notifyItemChanged(notifyItemPosition)
        }) {

        })
    }


    /**
     * Makes commentId the reply target. Any earlier mention is removed from the box before the new
     * one is inserted, so switching targets does not stack mentions; the caret goes to the end and
     * the keyboard opens. Example: replying to reply R inside comment C sets parentCommentId to R
     * and firstLevelCommentId to C; replying to C sets both to C.
     */
    private fun replyComment(commentId: String, username: String, userId: String, firstLevelCommentId: String = "") {

        val tempUsername = "@$username"
        val trim = etComment.text.toString().trim();
        var replyContent = trim;
        if (replyContent.contains(replyTemp)) {
            replyContent = replyContent.replace(replyTemp, "").trim()
        }
        this.firstLevelCommentId = if (firstLevelCommentId.isEmpty()){
            commentId
        }else firstLevelCommentId

        etComment.setText(replyContent)
        replyTemp = tempUsername
        etComment.addChipInsertZero(tempUsername)
        parentCommentId = commentId
        parentCommentUserName = username
        parentCommentUserId = userId
        etComment.apply {
            requestFocus()
            setSelection(this@BlogDetailActivity.etComment.text.length)
            this@BlogDetailActivity.showSoftInput(this@BlogDetailActivity.etComment)
        }



    }

    /**
     * More than one comment uses the plural string with the formatted count and exactly one uses
     * the singular string; at zero or below the text is left as it is.
     */
    fun setCommentCount() {
        if (blogEntity.commentsCnt > 1) {
            tvCommentCount.text = string(com.ralrofen.common.R.string.comment_counts, blogEntity.commentsCnt.formatter())
        } else if (blogEntity.commentsCnt == 1) {
            tvCommentCount.text = string(com.ralrofen.common.R.string.comment_count)
        }
    }


    /**
     * Inflates a new empty-state view on each call and sets its text to the first-comment prompt.
     */
    private fun getCommentsEmptyView(): View {
        val commentsEmptyView = UIHelper.inflate(this, R.layout.layout_comment_empty_view)

        val emptyContent = commentsEmptyView.findViewById<TextView>(R.id.tvEmptyContent)
        if (UserManager.getInstance().userSetFontScale > 1f) {
            emptyContent.text = emptyContent.text.replace("\n".toRegex(), " ")
        }

        emptyContent.text = string(com.ralrofen.common.R.string.be_the_first_to_comment)
        return commentsEmptyView
    }

    private fun initInputComment() {

        tvPost.setTextColor(color(com.ralrofen.common.R.color.color_888888))

        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s?.trim().toString().length > 0) {

                    tvPost.isEnabled = true
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                    var str = s?.trim().toString()

                    // Only the first occurrence of the mention is removed before the emptiness
                    // check, the same way postComment strips it.
                    if (replyTemp.isNotEmpty() && s?.trim().toString().contains(replyTemp)) {
                        str = str.replaceFirst(replyTemp, "")

                        if (str.isEmpty()) {

                            tvPost.isEnabled = false
                            tvPost.setTextColor(color(com.ralrofen.common.R.color.color_888888))

                        }
                    }

                } else {
                    tvPost.isEnabled = false
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.color_888888))

                }

            }

        })
        etComment.filters = arrayOf(LengthInputFilter(4000))


        // A blank box only closes the keyboard; otherwise the comment or reply is posted.
        tvPost.click {
            if (etComment.text.trim().isEmpty()) {
                hiddenInputMethod()
            } else {
                postComment()
            }

        }
    }


    /**
     * Deletes a top-level comment. On success the row is removed and the blog's count drops by the
     * comment plus its replies, clamped at zero: a comment with 3 replies on a blog with 10
     * comments leaves 6, while a count of 2 becomes 0. The header and list are redrawn and action
     * 1002 is posted.
     */
    fun deleteComment(commentEntity: BlogCommentEntity) {
        ApiService.getApi().deleteBlogComment(commentEntity.commentId).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
            HttpResultSubscriber(
                this@BlogDetailActivity,
                onSuccess = {
                    commentsAdapter.data.remove(commentEntity)

                    val reduceCount = commentEntity.replyCnt + 1
                    if (blogEntity.commentsCnt >= reduceCount) {
                        blogEntity.commentsCnt = blogEntity.commentsCnt - reduceCount

                    } else
                        blogEntity.commentsCnt = 0

                    setCommentCount()
                    commentsAdapter.notifyDataSetChanged();
                    EventBusHelper.post(BlogStateEvent(blogEntity, 1002))


                },
                onError = {

                })
        )
    }

    /**
     * Deletes a reply. On success it finds the top-level comment with parentCommentId and, inside
     * it, the reply with the same id; if both exist the reply is removed and the comment's
     * replyCnt drops by one when positive. When the blog's count is positive it also drops by one,
     * the header and that row are redrawn, and action 1002 is posted.
     */
    fun deleteCommentReply(replyEntity: BlogReplyEntity, parentCommentId: String) {
        ApiService.getApi().deleteBlogComment(replyEntity.commentId).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
            HttpResultSubscriber(
                this@BlogDetailActivity,
                onSuccess = {

                    val data = commentsAdapter.data
                    val indexOf = data.indexOfFirst {
                        it.commentId == parentCommentId
                    }

                    if (indexOf != -1) {

                        val blogReplyEntity = data[indexOf].replies.firstOrNull {
                            it.commentId == replyEntity.commentId
                        }

                        blogReplyEntity?.apply {
                            if (data[indexOf].replyCnt > 0) {
                                data[indexOf].replyCnt -= 1;
                            }
                            data[indexOf].replies.remove(this)
                            if (blogEntity.commentsCnt > 0) {
                                blogEntity.commentsCnt -= 1;
                                setCommentCount()

                                commentsAdapter.notifyItemChanged(indexOf + commentsAdapter.headerLayoutCount)
                                EventBusHelper.post(BlogStateEvent(blogEntity, 1002))
                            }

                        }


                    }

                },
                onError = {

                })
        )
    }

    /**
     * Uses reallyReply to decide whether the text is a reply, fills a local entity from the
     * signed-in user with the current time in seconds, and sends the text. On success a reply goes
     * first in the comment named by firstLevelCommentId and a plain comment goes first in
     * blogEntity.comments; the count rises by one, the reply target is cleared and action 1002 is
     * posted.
     */
    private fun postComment() {

        val blogCommentEntity = BlogCommentEntity()
        val replyEntity = BlogReplyEntity()

        var content = etComment.text.trim().toString()

        var reallyReply: Boolean = reallyReply(content)

        // The parent fields must have been set by replyComment, as the !! calls require; the
        // mention is stripped from content before it is sent.
        if (reallyReply) {
            UserManager.getInstance().user?.apply {
                replyEntity.username = username
                replyEntity.avatarThumb = avatar
                replyEntity.avatar = avatar
                replyEntity.userId = userId
                replyEntity.parentId = parentCommentId!!
                replyEntity.parentUsername = parentCommentUserName!!
                replyEntity.membership = member
                content = content.replaceFirst(replyTemp, "").trim()
                replyEntity.contentPending = content
                replyEntity.created = (System.currentTimeMillis() / 1000).toInt()
            }
        } else {
            UserManager.getInstance().user?.apply {
                blogCommentEntity.username = username
                blogCommentEntity.avatarThumb = avatar
                blogCommentEntity.avatar = avatar
                blogCommentEntity.userId = userId
                blogCommentEntity.membership = member
                blogCommentEntity.blogId = blogEntity.blogId
                blogCommentEntity.created = (System.currentTimeMillis() / 1000).toInt()
                blogCommentEntity.contentPending = content
            }
        }

        // parentCommentId is sent only for replies, so text whose mention was deleted is posted as
        // a plain top-level comment.
        ApiService.getApi().addBlogComment(blogEntity.blogId, content, if (reallyReply) parentCommentId else null).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
            HttpResultSubscriberExt(
                this@BlogDetailActivity,
                onSuccess = {
                    if (reallyReply) {
                        etComment.setText("")

                        commentsAdapter.data.firstOrNull {
                            it.commentId == firstLevelCommentId
                        }?.apply {
                            // The new reply goes first in its top-level comment's list, and the
                            // row is redrawn at its adapter position, which includes the header.
                            this.replies.add(0, replyEntity)
                            this.replyCnt += 1
                            commentsAdapter.notifyItemChanged(commentsAdapter.data.indexOf(this) + commentsAdapter.headerLayoutCount)
                            blogEntity.commentsCnt += 1
                            setCommentCount()
                            // The reply target is cleared only after the reply was placed, so the
                            // next post is a plain comment unless replyComment runs again.
                            parentCommentId = null
                            parentCommentUserName = null
                            parentCommentUserId = null
                            replyTemp = ""
                            EventBusHelper.post(BlogStateEvent(blogEntity, 1002))
                        }

                        return@HttpResultSubscriberExt
                    }

                    etComment.setText("")
                    parentCommentId = null
                    parentCommentUserName = null
                    parentCommentUserId = null
                    replyTemp = ""
                    blogCommentEntity.apply {
                        // The new comment is placed at index 0 of blogEntity.comments and the
                        // whole list is redrawn.
                        blogEntity.comments.add(0, this)
                        commentsAdapter.notifyDataSetChanged()
                        EventBusHelper.post(BlogStateEvent(blogEntity, 1002))
                    }
                    blogEntity.commentsCnt += 1
                    setCommentCount()

                },
                onError = {
                },
                bizData = "commentId")
        )
    }

    private fun reallyReply(content: String): Boolean {
        return parentCommentId.isNullOrEmpty().not() && content.contains(replyTemp)
    }


    /**
     * Owner items: edit and delete, with edit only when the blog has no poll. Visitor items:
     * follow or unfollow by isFollowed, the author's other posts when hasOtherBlogs, and block
     * plus report unless isSupport. The cancel button uses the hind_medium font.
     */
    private fun showBottomDialog(item: BlogEntity, isSupport: Boolean) {
        MoreDialog.Builder(this)
            .apply {
                if (isMineBlog) {
                    if (item.pollList.isEmpty()) {
                        addEditItem {
                            edit(item)
                        }
                            .addDeleteItem {
                                deleteDialog(item)
                            }
                    } else {
                        addDeleteItem {
                            deleteDialog(item)
                        }
                    }
                } else {

                    if (item.isFollowed == 0) {
                        addFlowBlogItem {
                            doFollow(true)
                        }
                    } else {
                        addUnFlowBlogItem {
                            doFollow(false)
                        }
                    }
                    if (hasOtherBlogs) {
                        addAuthorBlogItem {
                            page2UserPost(blog = item)
                        }
                    }
                    if (!isSupport) {
                        addBlockItem {
                            blockUser(item.userId)
                        }.addReportItem {
                            report(item.userId)
                        }
                    }

                }
            }.cancelButton(ResourcesCompat.getFont(this, com.ralrofen.libs.R.font.hind_medium))
            .build()
            .show()
    }


    /**
     * Calls the follow or unfollow endpoint; on success sets isFollowed to 1 or 0, posts
     * BlogFollowEvent with the author's id and shows the matching toast. This activity also
     * receives that event, and its handler sets the same value.
     */
    private fun doFollow(needFlow: Boolean) {
        (if (needFlow)
            ApiService.getApi().blogFollow(blogEntity.userId)
        else
            ApiService.getApi().blogUnFollow(blogEntity.userId)
        ).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(
            this@BlogDetailActivity,
            onSuccess = {
                blogEntity.apply {
                    isFollowed = if (needFlow) {
                        1
                    } else {
                        0
                    }
                    EventBusHelper.post(BlogFollowEvent(userId, needFlow))
                    if (needFlow) {
                        ToastUtils.textToast(com.ralrofen.common.R.string.label_follow_author_success, ToastUtils.TOAST_LEVEL_SUCCESS)
                    } else {
                        ToastUtils.textToast(com.ralrofen.common.R.string.label_un_follow_author_success, ToastUtils.TOAST_LEVEL_SUCCESS)
                    }

                }
            },
            onError = {

            },
            onCompleted = {

            })
        )
    }

    /**
     * Opens the post list for the blog's author.
     */
    private fun page2UserPost(blog: BlogEntity) {
        go("/moment/userMoment", this) {
            withString("key_user_id", blog.userId)
        }
    }

    /**
     * A blog with pcUpdate == 1 cannot be edited here: an alert with only a confirm button is
     * shown. Others open the regular editor, or the contest editor for contest blogs, both in edit
     * mode with the blog passed along.
     */
    private fun edit(item: BlogEntity) {
        if (item.pcUpdate == 1) {
            CustomAlertDialog(this,
                message = getString(R.string.label_can_not_edit_pc_blog),
                leftText = "",
                rightText = getString(com.ralrofen.common.R.string.label_YES)
            ).show()
            return
        }
        if (item.contest.contestId.isEmpty()) {
            go("/blog/addBlog2") {
                withSerializable("BLOG_EDIT_ENTITY", item)
                withBoolean("key_is_edit", true)
            }
        } else {
            go("/blog/help_fund_add") {
                withObject("key_blog_entity", item)
                withBoolean("key_is_edit", true)
            }
        }


    }

    /**
     * Asks for confirmation; only the confirm button deletes.
     */
    fun deleteDialog(item: BlogEntity) {
        CustomAlertDialog(this,
            message = getString(R.string.delete_blog_dialog_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES), rightAction = {
                delete(item)
            }, leftAction = {

            }).show()
    }

    /**
     * On success shows a toast, posts action 1003 (the action on which onEvent finishes a screen
     * showing the same blog) and closes this screen; on failure only a toast is shown.
     */
    private fun delete(item: BlogEntity) {
        ApiService.getApi().deleteBlog(item.blogId).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(
            context = this@BlogDetailActivity,
            onSuccess = {
                ToastUtils.textToast(R.string.delete_blog_success, ToastUtils.TOAST_LEVEL_SUCCESS)
                EventBusHelper.post(BlogStateEvent(item, 1003))
                finish()
            },
            onError = {
                ToastUtils.textToast(R.string.delete_blog_fail, ToastUtils.TOAST_LEVEL_FAIL)
            },
            onCompleted = {

            }))
    }

    /**
     * Opens the report screen for that user id.
     */
    fun report(userId: String) {
        go("/setting/report_feedback", this) {
            withString("key_report_user_id", userId)
        }
    }

    /**
     * Back runs the draft check in showBackDialog, and tapping the title scrolls the top area back
     * to its start. The right menu is created here and initRightMenu hides it, because blogEntity
     * is not loaded yet.
     */
    private fun initToolBar() {

        toolbar.apply {
            left(icon = com.ralrofen.common.R.drawable.icon_back).click {
                showBackDialog()
            }
            center(string(com.ralrofen.common.R.string.details_upper), textColor = com.ralrofen.common.R.color.text_theme).click {
                nsvTopView.scrollTo(0, 0)
            }
            rightMenu = right(com.ralrofen.common.R.drawable.icon_more, Rect(15, 15, 16, 15))
            initRightMenu()
        }


    }

    /**
     * Called from initToolBar and after each successful load. It does nothing until rightMenu
     * exists, hides the menu while blogEntity is unset, and afterwards wires it to
     * showBottomDialog with a support flag compared against the raw username.
     */
    private fun initRightMenu() {
        if (this::rightMenu.isInitialized) {
            rightMenu.apply {
                if (!this@BlogDetailActivity::blogEntity.isInitialized) {
                    gone()

                } else {
                    var isSu = false
                    for (username in supportArray) {
                        if (username.equals(blogEntity.username, true)) {
                            isSu = true
                        }
                    }
                    click {
                        showBottomDialog(blogEntity, isSu)
                    }
                    visible()

                }
            }
        }
    }

    /**
     * System back goes through the same draft check as the toolbar back button.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    /**
     * A non-blank draft asks before leaving and the dialog's confirm action finishes; an empty box
     * finishes at once.
     */
    private fun showBackDialog() {
        if (etComment.text.trim().toString().isNotEmpty()) {
            CustomAlertDialog.getCommentTipsDialog(this, rightAction = {
                finish()
            }).show()
        } else {
            finish()
        }
    }

    /**
     * Load-more handler. The page is 1 when no comments are loaded and at least 2 otherwise. Page
     * 1 replaces the list and resets the empty view; later pages append. A page shorter than
     * pageSize turns load-more off and a full one advances page. Example: with comments loaded,
     * page 1 becomes 2; 20 results move it to 3, 7 results stop paging.
     */
    private fun loadComments() {
        page = if (blogEntity.comments.isEmpty()) 1 else maxOf(page, 2)
        ApiService.getApi().getBlogComment(blogEntity.blogId, page, pageSize).compose(RxUtil.ioMain())
            .subscribe(object : HttpResultSubscriber<List<BlogCommentEntity>>(onSuccess = {

                if (page == 1) {
                    commentsAdapter.removeEmptyView()
                    commentsAdapter.setEmptyView(getCommentsEmptyView())
                    blogEntity.comments.clear()
                }

                it.forEach {

                    // Comments that arrive with replies start reply paging at page 2 for
                    // getBlogRepliesByComment.
                    if (it.replies.size > 0) {
                        it.currentReplyPage = 2
                    }
                }

                blogEntity.comments.addAll(it)
                commentsAdapter.notifyDataSetChanged();
                EventBusHelper.post(BlogStateEvent(blogEntity, 1002))

                refreshLayout.finishLoadMore(0)

                if (it.size < pageSize) {
                    refreshLayout.setEnableLoadMore(false)
                } else {
                    page += 1
                }

            }, onError = {

            }, onCompleted = {
                refreshLayout.finishLoadMore()
            }) {})
    }

    /**
     * Ignored until the blog is loaded. Action 1001 for this blog copies vote state, vote count,
     * voters and contest votes from the event's entity and redraws the like row; action 1003 for
     * this blog closes the screen. Other actions, including the 1002 posted here, have no branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlogStateEvent) {
        if (!::blogEntity.isInitialized) return
        val source = this.blogEntity
        if (event.action == 1001) {
            val target = event.blogEntity
            if (target.blogId == source.blogId) {
                source.isVoted = target.isVoted
                source.voteCnt = target.voteCnt
                source.voters = target.voters
                source.contest.voteUp = target.contest.voteUp
                initLikeUsers()
            }

        }

        if (event.action == 1003) {
            val target = event.blogEntity
            if (source.blogId == target.blogId) {
                finish()
            }
        }
    }

    /**
     * Keeps isFollowed in step for this blog's author, so the more menu offers follow or unfollow
     * correctly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlogFollowEvent) {
        if (!::blogEntity.isInitialized) return
        if (blogEntity.userId == event.userId) {
            blogEntity.isFollowed = if (event.isFollowed) {
                1
            } else {
                0
            }
        }
    }

    /**
     * Acts on isBlocked == 1. If the blocked user wrote the blog the screen finishes. Their
     * top-level comments are removed, each counting itself plus replyCnt; then their replies in
     * the remaining comments are removed, each lowering that comment's replyCnt. Example: one
     * comment of theirs with 2 replies plus 1 reply elsewhere lowers commentsCnt by 4.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (!::blogEntity.isInitialized) return

        val source = this.blogEntity
        if (event.userId == source.userId && event.isBlocked == 1) {
            finish()
        }
        if (event.isBlocked == 1) {

            if (source.comments.isNotEmpty()) {
                //栋主评论被拉黑删除所有评论以及其回复数
                var totalCount = 0
                var replyCount = 0
                commentsAdapter.data.forEach {
                    if (it.userId == event.userId) {
                        totalCount += (it.replyCnt + 1)
                    }
                }
                if (totalCount > 0) {
                    commentsAdapter.data.removeAll {
                        it.userId == event.userId
                    }
                    commentsAdapter.notifyDataSetChanged()

                }

                //用户评论回复被拉黑删除所有回复
                commentsAdapter.data.forEach {
                    // Runs after the top-level removal, so replies under comments already removed
                    // are not counted twice.
                    it.replies.forEach { replyEntity ->
                        if (replyEntity.userId == event.userId) {
                            replyCount += 1
                            it.replyCnt -= 1;
                        }
                    }

                }

                if (replyCount > 0) {
                    commentsAdapter.data.forEach {
                        it.replies.removeAll { replyEntity ->
                            replyEntity.userId == event.userId
                        }
                    }
                }

                if (totalCount + replyCount > 0) {
                    blogEntity.commentsCnt -= (totalCount + replyCount)
                    commentsAdapter.notifyDataSetChanged()
                    setCommentCount()
                }

            }


            if (source.voters.isNotEmpty()) {
                // Iterates a copy so entries can be removed from voters during the loop; each
                // removed voter lowers voteCnt, not below zero, and posts action 1001.
                source.voters.toList().forEach {
                    if (it.userId == event.userId) {
                        source.voters.remove(it)
                        if (source.voteCnt > 0) {
                            source.voteCnt -= 1;
                        }
                        EventBusHelper.post(BlogStateEvent(blogEntity, 1001))

                    }
                }
            }
            // Action 1002 is posted for every block event, including when nothing here changed.
            EventBusHelper.post(BlogStateEvent(blogEntity, 1002))

        }

    }

    /**
     * Follows the state of the cached upload: 1 shows the spinner, 2 reloads the blog without it,
     * 3 shows the content again; other states are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UploadBlogEvent) {
        when (event.cacheBlog.state) {
            1 -> {
                dataLoading.showLoading()
            }
            2 -> {
                getBlogById(false)
            }
            3 -> {
                dataLoading.showContentView()
            }
        }
    }


    /**
     * Each touch is passed to hideInputWhenTouchOtherView with the comment box and post button
     * listed, then dispatched as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(ev, mutableListOf<TextView>(etComment, tvPost))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Unregisters from the bus registered in initView.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Opens the block dialog; confirming calls the block endpoint and on success posts
     * UpdateUserStateEvent with isBlocked 1, which onUpdateUserStateEvent here also receives to
     * remove that user's comments, replies and vote. The dialog's report option opens the report
     * screen.
     */
    fun blockUser(userId: String) {
        BlockUserDialog(this, {
            ApiService.getApi().blockUser(userId).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(
                this@BlogDetailActivity,
                onSuccess = {
                    ToastUtils.textToast(R.string.label_block_success, ToastUtils.TOAST_LEVEL_SUCCESS)
                    EventBusHelper.post(UpdateUserStateEvent(userId, 1))
                },
                onError = {

                }))
        }, onReportClick = {
            report(userId)
        }).show()
    }
    /**
     * Shows at most nine pictures: with more than nine the item count is fixed at 9 and the item
     * at position 8 shows a mask with "+" and the number left over. Example: 12 pictures show
     * nine, the last labelled "+3".
     */
    private inner class BlogItemPicturePagerAdapter constructor(private val totalCount: Int) :
        BaseQuickAdapter<BlogPictureInfoEntity, BaseViewHolder>(R.layout.item_blog_picture) {
        override fun getDefItemCount(): Int {
            return when {
                totalCount > 9 -> {
                    9

                }
                else -> {
                    super.getDefItemCount()
                }
            }
        }
        /**
         * Padding is reset on each bind and the mask is hidden explicitly for other positions,
         * because recycled holders keep the state of the item they showed before.
         */
        override fun convert(holder: BaseViewHolder, item: BlogPictureInfoEntity) {
            holder.getView<ImageView>(R.id.iv).apply {
                load(item.url, "option_normal")
                holder.itemView.setPadding(0, 0, 0, 0)

                val mask = holder.getView<View>(R.id.mask)
                val number = holder.getView<TextView>(R.id.number)
                when {
                    totalCount > 9 && getItemPosition(item) == 8 -> {
                        mask.visible()
                        number.visible()
                        number.text = "+" + (totalCount - 9)
                    }
                    else -> {
                        mask.gone()
                        number.gone()
                    }
                }
            }

        }
    }
}
