/*
 * Binds one blog post into a row of the feed list. convert refills a recycled row by running the
 * header, content, photo, like, comment, view-count, poll and video steps in that order, then sets
 * the time text and a row click. Each step reads only the BlogEntity and the holder's views. User
 * actions go back through the constructor callbacks rather than being handled here.
 * onCreateViewHolder registers each row's player view with the lifecycle owner and returns the
 * BlogViewHolder that initYoutube later casts to, and one flag shared by all rows stops a second
 * more dialog from opening while one is showing.
 */
package com.ralrofen.blog.ui.blog

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.blog.YouTubeHelper
import com.ralrofen.blog.service.WebInterceptLinkUtils
import com.ralrofen.blog.ui.poll.BlogPollAdapter
import com.ralrofen.blog.ui.poll.BlogVoteAdapter
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.Routes
import com.ralrofen.common.router.jump
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * The Boolean passed to goDetail is false for a tap on the row or the preview's first action, and
 * true for the comment icon or the preview's second action. hasFollow and hasOtherBlog only decide
 * which items the more dialog offers on other users' posts.
 */
class BlogItemProvider(private val lifecycleOwner: LifecycleOwner,
                       private val hasFollow: Boolean,
                       private val hasOtherBlog: Boolean,
                       private val goDetail: (BlogEntity, Boolean) -> Unit,
                       private val goReport: (BlogEntity) -> Unit,
                       private val delete: (BlogEntity) -> Unit,
                       private val goBlock: (BlogEntity) -> Unit,
                       private val pollBlog: (Int, String) -> Unit,
                       private val edit: (BlogEntity) -> Unit,
                       private val clickTag: (TagEntity) -> Unit,
                       private val clickFollow: (String) -> Unit,
                       private val clickUnFollow: (String) -> Unit
) : BaseItemProvider<BlogEntity>() {
    /**
     * One flag covers every row this provider binds. It is set when a more dialog is shown and
     * cleared by that dialog's dismiss listener, so a tap while a dialog is open builds one but
     * does not show it.
     */
    private var morePopShowing = false
    /**
     * Read once when the provider is created. The header matches it against the username after
     * deleteSugar, while the content step matches it against the raw item.username, both ignoring
     * case.
     */
    private val supportArray: Array<String> =
        StringUtils.getStringArray(com.ralrofen.common.R.array.support_username)

    override val itemViewType: Int
        get() = BlogAdapter.ITEM_BLOG_TYPE

    override val layoutId: Int
        get() = R.layout.item_blog_list

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        val youTubeView = view.findViewById<YouTubePlayerView>(R.id.youtube_player)
        // Adds the player view as an observer of the owner's lifecycle, once per created holder
        // rather than per bind, so it receives the owner's lifecycle events.
        lifecycleOwner.lifecycle.addObserver(youTubeView)
        return BlogViewHolder(view, youTubeView, lifecycleOwner.lifecycle)
    }

    /**
     * Runs on every bind, including when a recycled row gets a new post, so each step sets or
     * resets every view it touches. For example, the poll step hides the poll block for a post
     * with no options instead of leaving the previous post's options.
     */
    override fun convert(helper: BaseViewHolder, item: BlogEntity) {
        initBlogHeader(helper, item)
        initBlogContent(helper, item)
        initBlogPhotos(helper, item)
        initBlogLike(helper, item)
        initBlogComment(helper, item)
        initBlogView(helper, item)
        initBlogVote(helper, item)
        initYoutube(helper, item)

        val timeStr = DateUtils.getBeforeTime(item.created)
        helper.getView<TextView>(R.id.tv_time).text = timeStr

        // A tap on the row that no child click listener handles opens the detail with false.
        helper.itemView.click {
            goDetail.invoke(item, false)
        }
    }

    private fun initYoutube(holder: BaseViewHolder, item: BlogEntity) {
        // The holder itself is named youTubeView here; the cast works only because
        // onCreateViewHolder always returns a BlogViewHolder.
        val youTubeView = holder as BlogViewHolder
        val rootYoutube = holder.getView<ConstraintLayout>(R.id.fr_youtube)
        if (item.youtubeUrl.isNotEmpty()) {
            rootYoutube.visible()
            // A non-empty URL from which getVideoId yields no id hides the block again and returns
            // before anything is cued.
            val videoId = YouTubeHelper.getVideoId(item.youtubeUrl) ?: run { rootYoutube.gone(); return }
            youTubeView.cueVideo(videoId)
        } else {
            rootYoutube.gone()
        }
    }

    private fun initBlogVote(holder: BaseViewHolder,
                             item: BlogEntity ){

        val pollLayout = holder.getView<LinearLayout>(R.id.lnlPoll)
        val voteRecycler = holder.getView<RecyclerView>(R.id.rvVoteList)
        // Stops the inner option list from taking part in nested scrolling, so scroll gestures are
        // left to the outer feed.
        voteRecycler.isNestedScrollingEnabled = false

        // hasPoll is true when there are no options, and that case hides the poll block.
        val hasPoll = item.pollList.isEmpty()
        if (hasPoll){
            pollLayout.gone()
        }else{
            pollLayout.visible()
            voteRecycler.layoutManager = LinearLayoutManager(context)
            // Recycled rows keep their decorations, so the top spacing is added only while none
            // exists; adding it on every bind would stack the gaps.
            if(voteRecycler.itemDecorationCount<=0){
                voteRecycler.addLinearItemDecoration(
                    withTop = dp2Px(10),
                    withEnd = false,
                    withBottom = false
                )
            }
            // The sum of all option counts, passed to the results adapter. For example, counts 3,
            // 5 and 2 give 10.
            val total = item.pollList.sumBy {
                it.cnt
            }
            // If any option has polled == 1, the non-clickable results adapter is used. Otherwise
            // the vote adapter is used, and tapping option i reports that option's optionId and
            // blogId through pollBlog.
            val hasSelected = item.pollList.any{ it.polled==1}
            if (hasSelected){
                val pollVoteAdapter = BlogPollAdapter(total)
                pollVoteAdapter.setNewInstance(item.pollList)
                voteRecycler.adapter = pollVoteAdapter
            }else{

                val pollVoteAdapter = BlogVoteAdapter()
                pollVoteAdapter.setNewInstance(item.pollList)
                pollVoteAdapter.setOnItemClickListener { _, _, i ->
                    pollBlog(item.pollList[i].optionId, item.pollList[i].blogId)
                }
                voteRecycler.adapter = pollVoteAdapter
            }

        }

    }

    private fun initBlogHeader(holder: BaseViewHolder, item: BlogEntity) {
        val tvName = holder.getView<TextView>(R.id.tv_name)
        val tvLocation = holder.getView<TextView>(R.id.tv_location)
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        val ivMore = holder.getView<ImageView>(R.id.ib_more)
        val tvFollow = holder.getView<TextView>(R.id.tvFollow)
        // When needHidden() is true, the hidden drawable replaces the avatar thumbnail; the same
        // fallback drawable is used for the placeholder and the error image.
        ivAvatar.load(
            if (item.needHidden()) {
                com.ralrofen.common.R.drawable.hidden_circle
            } else {
                item.avatarThumb
            }, "option_circle",
            placeholder = com.ralrofen.common.R.drawable.svg_man_circle,
            error = com.ralrofen.common.R.drawable.svg_man_circle
        )

        val username = com.ralrofen.common.util.StringUtils.deleteSugar(item.username)
        // A boolean resource decides whether the displayed name is upper-cased; the support match
        // below still compares ignoring case.
        tvName.text = if (tvName.boolean(com.ralrofen.common.R.bool.username_need_cap)) {
            username.uppercase()
        } else {
            username
        }
        if (item.needHidden()) {
            tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_sub_theme))
        } else {
            tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_theme))
        }

        var isSupport = false
        // The loop keeps going after a match; isSupport only ever changes from false to true, so
        // the result is the same.
        if (supportArray.isNotEmpty()) {
            for (s in supportArray) {
                if (s.equals(username, ignoreCase = true)) {
                    isSupport = true
                }
            }
        }

        val address = item.location.toDotAddress()
        if (item.needHidden()) {
            // Hidden posts show the fixed text "hidden" in the sub-theme colour instead of the
            // address, age and gender line.
            tvLocation.text = "hidden"
            tvLocation.setTextColor(tvLocation.color(com.ralrofen.libs.R.color.text_sub_theme))
        } else {
            tvLocation.text = UserHelper.getAddress2Age2Gender(address, item.age, item.gender)
            tvLocation.setTextColor(tvLocation.color(com.ralrofen.libs.R.color.text_theme))
        }

        // The location's visibility follows !isSupport, regardless of which text was set above.
        tvLocation.visible(!isSupport)

        ivMore.click {
            showBottomDialog(ivMore.context, item, isSupport)
        }

        // The follow label is always gone in this row; follow and unfollow are offered only
        // through the more dialog when hasFollow is set.
        tvFollow.gone()

        // Name, location and avatar share one click. Posts from support usernames open the route
        // with userId "1", and all other posts open their author's userId.
        listOf(tvName, tvLocation, ivAvatar).clicks {
            if (isSupport) {
                context.jump(Routes.Profile.getOtherProfileRoute(userId = "1"))
                return@clicks
            }
            context.jump(Routes.Profile.getOtherProfileRoute(userId = item.userId))
        }
    }

    /**
     * For each hashtag with a distinct id, every occurrence of its descr in the content gets a
     * clickable span that calls clickTag. Example: content "a #x b #x" with descr "#x" and a count
     * of 2. The first indexOf from 0 gives 2, so the span covers 2..4 and indexFrom becomes 4. The
     * next search gives 7, so the span covers 7..9.
     */
    private fun showTagWithContent(item: BlogEntity, content: String): SpannableString {

        val s = SpannableString(content)
        try {
            item.hashtag.distinctBy { it.id }.forEach { entity ->
                if (content.isNotEmpty()) {

                    if (content.contains(entity.descr)) {
                        val count = com.ralrofen.common.util.StringUtils.getStringCount(content, entity.descr)
                        if (count > 0) {
                            var indexFrom = 0
                            for (i in 0 until count) {

                                val index = content.indexOf(entity.descr, indexFrom)

                                s.setSpan(
                                    MasonClickableSpan(context.color(com.ralrofen.common.R.color.text_theme),
                                        false,
                                        true) {
                                        clickTag(entity)
                                    },
                                    index,
                                    index + entity.descr.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                indexFrom = index + entity.descr.length
                            }
                        }
                    }

                }
            }
        } catch (e: Exception) {
            // Any exception ends the remaining tag loop, but spans already set stay on s, and s is
            // still returned.
            e.printStackTrace()
        }


        return s
    }

    /**
     * Shows title and content; hashtags missing from the content are prepended and made clickable.
     */
    private fun initBlogContent(holder: BaseViewHolder, item: BlogEntity) {
        val tvLabel = holder.getView<TextView>(R.id.tvLabel)
        // A non-empty pending title or pending content is used in place of the published one,
        // converted with toString().
        val titlePending = item.titlePending
        var title = if (titlePending.isEmpty()) item.title else titlePending.toString()

        val contentPending = item.contentPending
        var content = if (contentPending.isEmpty()) item.content else contentPending.toString()

        // The contest label shows only when the post has hashtags and a non-empty contestId; its
        // text is the value of the app-wide contest tag.
        if (item.hashtag.isNotEmpty()) {
            val contestTag = AppCenterManager.getInstance().blogContestTag
            if (item.contest.contestId.isEmpty()) {
                tvLabel.gone()
            } else {
                tvLabel.visible()
                tvLabel.text = contestTag?.value
            }
            StringBuilder().apply {
                for (entity in item.hashtag) {
                    // Tags not already in the content are prepended in list order, skipping the
                    // contest tag's value. Example: content "hello" with tags "#a" and "#b", where
                    // "#b" equals the contest value, gives "#a hello".
                    if (!content.contains(entity.descr) && entity.descr != contestTag?.value) {
                        append(entity.descr)
                        append(" ")
                    }
                }
                append(content)
                content = toString()
            }
        } else {
            tvLabel.gone()
        }

        holder.getView<TextView>(R.id.tvTitle).text = title
        if (title.isEmpty()) {
            holder.getView<TextView>(R.id.tvTitle).visibility = View.GONE
        } else {
            holder.getView<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        }

        val originalText = holder.getView<ExpandableTextView>(R.id.tv_content)
        val contentWithTags = showTagWithContent(item, content.cleanString())
        // Support accounts get clickable links in their content.
        for (s in supportArray) {
            // Compares against the raw username, so a name that matches only after deleteSugar
            // gets the header treatment but not this link text.
            if (s.equals(item.username, ignoreCase = true)) {
                originalText.text =
                    WebInterceptLinkUtils.makeSpanText(context, item.userId, contentWithTags)
            }
        }
        // Runs for every post, after the support-account text assignment above.
        originalText.setOriginalText(contentWithTags)

    }

    private fun initBlogPhotos(holder: BaseViewHolder, item: BlogEntity) {
        val rvPhotos = holder.getView<RecyclerView>(R.id.photos)
        val tvPhotoNum = holder.getView<TextView>(R.id.photo_num)
        if (item.picsInfo.isEmpty()) {
            rvPhotos.gone()
            tvPhotoNum.gone()
        } else {
            // The counter starts at the first photo and is shown only when there is more than one
            // photo.
            tvPhotoNum.text = "1/${item.picsInfo.size}"
            rvPhotos.visible()
            if (item.picsInfo.size > 1) {
                tvPhotoNum.visible()
            } else {
                tvPhotoNum.gone()
            }

            rvPhotos.layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL, false)
            // attachToRecyclerView throws if an OnFlingListener is already set, so the previous
            // bind's snap helper is detached first. Clearing the scroll listeners also removes the
            // old counter listener, which would otherwise write to this row for an earlier post.
            rvPhotos.onFlingListener = null
            rvPhotos.clearOnScrollListeners()
            PagerSnapHelper().attachToRecyclerView(rvPhotos)

            val adapter = BlogItemPicturePagerAdapter(item.picsInfo.size)
            adapter.setNewInstance(item.picsInfo.toMutableList())
            adapter.setOnItemClickListener { _, _, i ->
                val voteUp = if (item.contest.contestId.isNotEmpty()) {
                    item.contest.voteUp
                } else {
                    item.voteCnt
                }
                // The preview opens at the tapped index i, and its callbacks go to detail,
                // comments, like, report and block for this post.
                PicturePreviewDialog(adapter.context,
                    PreviewTimeLineBlogEntity(
                        item.blogId,
                        item.picsInfo.map { it.url },
                        item.isVoted,
                        item.userId,
                        voteUp,
                        item.commentsCnt
                    ),
                    i,
                    { goDetail(item, false) },
                    { goDetail(item, true) },
                    { likeClick(item) },
                    { goReport(item) },
                    { goBlock(item) })
                    .show()
            }
            rvPhotos.adapter = adapter
            rvPhotos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // When scrolling stops, the counter shows the first visible position plus
                        // one over the item count; for example, snapping to the third of five
                        // photos gives "3/5". The position >= 0 check skips the case where no item
                        // is visible.
                        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                        val position = manager.findFirstVisibleItemPosition()
                        if (position >= 0) {
                            tvPhotoNum.text = "${position + 1}/${recyclerView.adapter?.itemCount ?: 0}"
                        }
                    }
                }
            })
        }
    }

    private fun initBlogLike(holder: BaseViewHolder, item: BlogEntity) {
        val ivHeart = holder.getView<LikeAnimView>(R.id.iv_heart)
        val tvLike = holder.getView<TextView>(R.id.tv_like_count)

        // With a font scale above 1, the size is 15 divided by the scale; for example, a scale of
        // 1.5 gives 10. A scale of 1 or below keeps 15.
        if (UserManager.getInstance().userSetFontScale > 1f) {
            val size = 15 / UserManager.getInstance().userSetFontScale
            tvLike.setTextSize(size)
        } else {
            tvLike.setTextSize(15f)
        }

        // The heart is selected only when isVoted is exactly 1.
        ivHeart.isSelected = item.isVoted == 1

        ivHeart.click {
            likeClick(item)
        }
        val like = if (item.contest.contestId.isNotEmpty()) {
            item.contest.voteUp
        } else {
            item.voteCnt
        }
        // A count below 1 uses invisible() here, whereas the comment count uses gone().
        if (like < 1) {
            tvLike.invisible()
        } else {
            tvLike.text = like.formatter()
            tvLike.visible()
        }
    }


    private fun initBlogView(holder: BaseViewHolder, item: BlogEntity) {
        val tvViewCount = holder.getView<TextView>(R.id.tv_view_count)
        // Zero or a negative count sets empty text, but the view is not hidden.
        tvViewCount.text = if (item.viewsCnt > 0) {
            item.viewsCnt.formatter()
        } else {
            ""
        }
    }

    private fun initBlogComment(holder: BaseViewHolder, item: BlogEntity) {
        val tvComment = holder.getView<TextView>(R.id.tv_comment_count)
        // Same font scaling as the like count.
        if (UserManager.getInstance().userSetFontScale > 1f) {
            val size = 15 / UserManager.getInstance().userSetFontScale
            tvComment.setTextSize(size)
        } else {
            tvComment.setTextSize(15f)
        }
        if (item.commentsCnt < 1) {
            tvComment.gone()
        } else {
            tvComment.text = item.commentsCnt.formatter()
            tvComment.visible()
        }

        holder.getView<ImageView>(R.id.iv_message).click {
            goDetail(item, true)
        }
    }

    private fun showBottomDialog(context: Context, item: BlogEntity,
                                 isSupport: Boolean) {
        // When there is no current user, the ids don't match, so the post is treated as another
        // user's.
        val isSelf = item.userId == UserManager.getInstance().user?.userId
        val morePopup = MoreDialog.Builder(context)
        val ext = if (isSelf) {
            // For your own post, a post with a poll offers only delete, and any other post offers
            // edit and delete.
            val builder = if (item.pollList.isNotEmpty()){
                morePopup.addDeleteItem {
                    delete(item)
                }
            }else{
                morePopup.addEditItem {
                    edit(item)
                }.addDeleteItem {
                    delete(item)
                }
            }
            WithData(builder)
        } else {
            Otherwise
        }

        // The own-post branch adds no further items. For other users' posts, follow or unfollow
        // depends on isFollowed == 0 and is offered only when hasFollow is set, author blogs only
        // when hasOtherBlog is set, and block and report only for non-support posts.
        when (ext) {
            is Otherwise -> {
                if (hasFollow) {
                    if (item.isFollowed == 0) {
                        morePopup.addFlowBlogItem {
                            clickFollow(item.userId)
                        }
                    } else {
                        morePopup.addUnFlowBlogItem {
                            clickUnFollow(item.userId)
                        }
                    }
                }
                if (hasOtherBlog) {
                    morePopup.addAuthorBlogItem {
                        authorBlogAction(context, item)
                    }
                }
                if (!isSupport) {
                    morePopup.addBlockItem {
                        goBlock(item)
                    }
                    morePopup.addReportItem {
                        goReport(item)
                    }
                }
            }
            is WithData -> ext.data
        }

        // A new dialog is built on every tap. It is shown, and the flag set, only if no other
        // dialog from this provider is currently showing.
        morePopup
            .cancelButton(cancelTxtGUI = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.hind_medium))
            .build().apply {
                setOnDismissListener {
                    morePopShowing = false
                }
            }.let {
                if (!morePopShowing) {
                    it.show()
                    morePopShowing = true
                }
            }
    }

}
