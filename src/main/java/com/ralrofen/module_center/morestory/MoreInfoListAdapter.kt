/*
 * Binds each story row of a list: author info, text, like and comment counts, an optional save
 * control, and a photo pager or video player for the media area. Network calls for voting, saving
 * and unsaving change the item's fields on success, then rebind its row with notifyItemChanged,
 * shifting the data index by headerLayoutCount. A vote success passes the new state as a payload,
 * so the row goes through the payload convert, which only updates the like views. The photo
 * RecyclerView gets its layout manager, snap helper and decoration once per holder in
 * onItemViewHolderCreated. Each bind then gives it a fresh pager adapter and keeps the shown page
 * in item.scrollIndex.
 */
package com.ralrofen.module_center.morestory

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.view.UserCertifiedIconLayout
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.MasonGSYVideoPlayer
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack

/**
 * hasPhoto and hasVideo apply to every row alike and decide whether the media area is set up at
 * all. goBlock and goReport run from the row's more dialog. unSubscribe, when given, runs after a
 * successful unsave.
 */
class MoreInfoListAdapter(private val hasPhoto: Boolean, private val hasVideo: Boolean, private val goBlock: (MoreInfoStoryEntity) -> Unit, private val goReport: (MoreInfoStoryEntity) -> Unit, internal val categoryName: String, internal val isShowPhotos: Boolean = true, internal val unSubscribe: ((MoreInfoStoryEntity) -> Unit)? = null) : BaseQuickAdapter<MoreInfoStoryEntity, BaseViewHolder>(
    R.layout.item_more_info_list
) {
    /**
     * Partial bind reached with the Int payload that voteRequest sends. Example: voteCnt 4 and
     * voted 0, the user taps, the server confirms type 1, so voted becomes 1 and voteCnt becomes
     * 5; a payload of 0 lowers the count instead.
     */
    override fun convert(holder: BaseViewHolder, item: MoreInfoStoryEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)
        val ivLike = holder.getView<LikeAnimView>(R.id.iv_like)
        val likeCount = holder.getView<TextView>(R.id.likeCnt)
        item.voted = payloads[0] as Int
        if (payloads[0] == 1) {
            item.voteCnt++
        } else {
            item.voteCnt--
        }
        // Only the like count and icon are touched here, so the rest of the row, including the
        // photo pager position, is left as it is.
        likeCount.apply {
            visible(item.voteCnt > 0)
            text = item.voteCnt.toString()
            visible(item.voteCnt > 0)
            ivLike.isSelected = item.voted == 1
        }

    }

    override fun convert(holder: BaseViewHolder, item: MoreInfoStoryEntity) {
        val ivLike = holder.getView<LikeAnimView>(R.id.iv_like)
        val likeCount = holder.getView<TextView>(R.id.likeCnt)
        val ivBookmark = holder.getView<ImageView>(R.id.iv_bookmark)
        val tvBookMark = holder.getView<TextView>(R.id.tv_bookmark)
        val iconLayout = holder.getView<UserCertifiedIconLayout>(R.id.certified_icon)

        if (item.needHidden()) {
            iconLayout.gone()
        } else {
            iconLayout.visible()
            initIcons(item, iconLayout)
        }
        iconLayout.gone()

        // The save controls are set up only when the resource flag is on and this adapter was
        // built with the exact category string below.
        if (boolean(com.ralrofen.common.R.bool.has_recommend_community) && categoryName == "thingsRecommendToCommunity") {
            ivBookmark.apply {
                visible()
                tvBookMark.keepOriginTextSize(15f)
                ivBookmark.isSelected = item.subscribed == 1
                click {
                    // Toggle the saved state of the post
                    if (item.subscribed == 1) {
                        // The callback runs once the server confirms, after subscribed is set to
                        // 0.
                        this@MoreInfoListAdapter.unSubscribeRequest(item)
                    } else {
                        this@MoreInfoListAdapter.subscribeRequest(item)
                    }
                    // Shows the current state; the request helpers rebind the row once the
                    // server confirms.
                    ivBookmark.isSelected = item.subscribed == 1
                    tvBookMark.text = if (item.subscribed == 1) "Saved" else "Save"
                }
            }
            tvBookMark.apply {
                visible()
                text = if (item.subscribed == 1) {
                    "Saved"
                } else {
                    "Save"
                }
            }
        } else {
            ivBookmark.gone()
            tvBookMark.gone()
        }
        ivBookmark.gone()
        tvBookMark.gone()

        // Sends the opposite of the current vote. The icon and count do not change until the
        // request succeeds and the payload bind runs; on error nothing changes.
        ivLike.click {
            voteRequest(if (item.voted == 1) 0 else 1, item)
        }
        ivLike.isSelected = item.voted == 1
        likeCount.apply {
            visible(item.voteCnt > 0)
            text = item.voteCnt.toString()
            visible(item.voteCnt > 0)
        }

        // Both setups run when both flags are set, and initVideo runs last. It overrides the
        // rv_photos visibility that initPhotos chose. For an item with photos and a video, the
        // pager is hidden and the player uses the first photo as its cover.
        if (hasPhoto || hasVideo) {
            holder.getView<View>(R.id.flMedia).apply {
                visible()
            }

            if (hasPhoto) {
                initPhotos(holder, item)
            }

            if (hasVideo) {
                initVideo(holder, item)
            }

        } else {
            holder.getView<View>(R.id.flMedia).apply {
                gone()
            }
        }

        val info = holder.getView<TextView>(R.id.tv_info)
        // buildInfo always ends with ", ". That gives "28, " plus the gender label and another
        // ", " when a label is found, then the location.
        info.text = buildInfo(item) + item.location.toDotAddressContainCountry()
        // Forwards taps on the info line to the row itself, so the adapter's item click listener
        // handles them like any other tap on the row.
        info.click {
            holder.itemView.performClick()
        }
        if (item.needHidden()) {
            info.gone()
        } else {
            info.visible()
        }

        // Either a drawable resource id or the item's avatar value, which is why the type is Any;
        // load receives whichever applies.
        val avatar: Any = if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar
        holder.getView<ImageView>(R.id.iv_avatar).apply {
            load(avatar, "option_circle")
            // For hidden authors, avatar taps are swallowed; otherwise they are passed to the
            // avatar's parent view.
            click {
                if (!item.needHidden()) {
                    (parent as? View)?.performClick()
                }
            }
        }
        holder.getView<TextView>(R.id.tv_username).apply {
            text = item.username

            if (item.needHidden()) {
                setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
            } else {
                setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
            }

            click {
                holder.itemView.performClick()
            }

            // When the author is hidden the info line is gone, so the name is centred on the
            // avatar by tying both edges to it. Otherwise only the top is tied, leaving room for
            // the info line below. Assigning layoutParams back applies the change.
            val params = layoutParams as ConstraintLayout.LayoutParams
            if (item.needHidden()) {
                params.topToTop = R.id.iv_avatar
                params.bottomToBottom = R.id.iv_avatar
            } else {
                params.topToTop = R.id.iv_avatar
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            }
            layoutParams = params
        }

        val content = holder.getView<ExpandableTextView>(R.id.tv_content)
        val smallerContent = holder.getView<TextView>(R.id.tv_smallerContent)
        val quotesAuthor = holder.getView<TextView>(R.id.tv_quotes_author)
        if (item.smallerContent.isNotEmpty()) {
            val text = StringBuilder().run {
                if (item.categoryName == "business_story") {
                    this.append("I'm in the field of ")
                }
                this.append(item.smallerContent)
                this
            }.toString()
            smallerContent.apply {
                this.text = text
                visible()
            }
        } else {
            smallerContent.gone()
        }
        content.setOriginalText(StringUtils.deleteSugar(item.content))
        // In favoriteQuotes the smallerContent value names the quote's author, so it moves to the
        // author view and the plain smallerContent view is hidden again.
        if (item.categoryName == "favoriteQuotes" && item.smallerContent.isNotEmpty()) {
            quotesAuthor.visible()
            smallerContent.gone()
            quotesAuthor.text = string(R.string.quotes_author, item.smallerContent)
        } else {
            quotesAuthor.gone()
        }

        holder.getView<ImageView>(R.id.ic_more).apply {
            // The more menu offering block and report appears only on posts whose author is not
            // the signed-in user.
            visible(item.userId != UserManager.getInstance().user?.userId)
            click {
                showBottomDialog(item)
            }
        }

        val icComment = holder.getView<ImageView>(R.id.ic_comment)
        val tvCommentCount = holder.getView<TextView>(R.id.tv_comment_count)
        likeCount.keepOriginTextSize(15f)
        tvCommentCount.keepOriginTextSize(15f)

        // Zero comments shows an empty label rather than "0"; the icon stays.
        if (item.totalCommentNum > 0) {
            tvCommentCount.text = item.totalCommentNum.toString()
        } else {
            tvCommentCount.text = ""
        }
        // The position is looked up when the click happens, not captured at bind time, so it stays
        // correct after the list changes. The listener gets the data index, with no header offset.
        listOf(icComment, tvCommentCount).clicks {
            val position = data.indexOf(item)
            if (position >= 0) {
                getOnItemClickListener()?.onItemClick(this@MoreInfoListAdapter, it, position)
            }
        }
    }

    /**
     * Yields the age, then ", ", then the gender label and ", " only when the lookup returns a
     * non-empty label. Age 28 with no label gives "28, ".
     */
    private fun buildInfo(item: MoreInfoStoryEntity): String {
        val builder = StringBuilder()
        val sex = TypeConfig.getInstance().getTypeGender().getValueByKey(item.gender, true)
        builder.append(item.age)
        builder.append(", ")
        if (sex.isNotEmpty()) {
            builder.append(sex).append(", ")
        }
        return builder.toString()
    }

    /**
     * Vote
     */
    internal fun voteRequest(type: Int, item: MoreInfoStoryEntity) {
        // On success the row is rebound with type as the payload, which sends it through the
        // payload convert. position plus headerLayoutCount turns the data index into the adapter
        // position. The item is not found again if it was removed meanwhile.
        ApiService.getApi().moreInfoVote(item.categoryId.toString(), item.userId, type).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(onSuccess = {
                // The payload carries the new vote state for the partial rebind
                val position = data.indexOf(item)
                if (position >= 0) {
                    notifyItemChanged(position + headerLayoutCount, type)
                }
            }, onError = {
            })
        )
    }

    /**
     * Saves the post.
     */
    internal fun subscribeRequest(item: MoreInfoStoryEntity) {
        // The state and toast change only after the server confirms; the row is then rebound.
        ApiService.getApi().moreInfoSubscribe(item.categoryId.toString(), item.userId).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(
                onSuccess = {
                    item.subscribed = 1
                    ToastUtils.textToast("You saved the post successfully.", level = ToastUtils.TOAST_LEVEL_SUCCESS)
                    val position = data.indexOf(item)
                    if (position >= 0) {
                        // A bind without a payload runs the full convert, which reads subscribed
                        // again for the bookmark icon and label.
                        notifyItemChanged(position + headerLayoutCount)
                    }
                }, onError = {
                })
        )
    }

    /**
     *UnSubscribe
     */
    internal fun unSubscribeRequest(item: MoreInfoStoryEntity) {
        // The state is cleared only after the server confirms; the row is then rebound and the
        // callback invoked.
        ApiService.getApi().moreInfoUnSubscribe(item.categoryId.toString(), item.userId).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(
                onSuccess = {
                    item.subscribed = 0
                    val position = data.indexOf(item)
                    if (position >= 0) {
                        // The row is rebound before the callback runs, so the callback sees
                        // subscribed already cleared.
                        notifyItemChanged(position + headerLayoutCount)
                    }
                    unSubscribe?.invoke(item)
                }, onError = {
                })
        )
    }

    /**
     * The dialog holds block, report and cancel; the first two hand the item to the constructor
     * callbacks.
     */
    private fun showBottomDialog(item: MoreInfoStoryEntity) {
        val builder = MoreDialog.Builder(context)

        builder.addBlockItem {
            goBlock(item)
        }

        builder.addReportItem {
            goReport(item)
        }

        builder.cancelButton().build().show()
    }

    /**
     * Sets the video player and duration label, and rv_photos visibility too, since the player
     * shares the media area with the photo pager.
     */
    private fun initVideo(holder: BaseViewHolder, item: MoreInfoStoryEntity) {
        val videoView: MasonGSYVideoPlayer = holder.getView(R.id.videoView)
        val tvDuration: TextView = holder.getView(R.id.videoDuration)
        // The holder may be recycled from another row, so the player is released before anything
        // for this item is set up.
        videoView.release()
        // No video: the pager shows only if there are photos. The duration label becomes INVISIBLE
        // rather than gone, so it keeps its space.
        if (item.videoAttachments.isEmpty()) {
            if (item.attachments.isEmpty()) {
                holder.getView<View>(R.id.rv_photos).gone()
            } else {
                holder.getView<View>(R.id.rv_photos).visible()
            }

            videoView.gone()
            tvDuration.visibility = View.INVISIBLE
            return
        } else {
            holder.getView<View>(R.id.rv_photos).gone()
        }

        // The player needs attachments[0] as its cover image. A video with no photo attachments
        // hides the player, yet the duration below is still set.
        if (item.attachments.isEmpty()) {
            videoView.gone()
        } else {
            videoView.visible()
            videoView.loadCoverImage(item.attachments[0].url)
            // Plays the first video only; the true argument lets the player cache while playing,
            // and the title is empty.
            videoView.setUp(item.videoAttachments[0].url, true, "")
            videoView.fullscreenButton.click {
                videoView.startWindowFullscreen(videoView.context, false, true)
            }
            // Once the video is prepared the duration label is hidden, so it only shows on the
            // idle cover.
            videoView.setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onPrepared(url: String?, vararg objects: Any?) {
                    super.onPrepared(url, *objects)
                    tvDuration.visibility = View.INVISIBLE
                }
            })
        }

        // Non-empty here, since the empty case returned above.
        val videoData = item.videoAttachments[0]

        if (videoData.isShowDuration) {
            tvDuration.visibility = View.VISIBLE
            tvDuration.text = videoData.getReformatDuration()
        } else {
            tvDuration.visibility = View.INVISIBLE
        }
    }

    /**
     * Each bind makes a new pager adapter and moves the pager to the page stored in
     * item.scrollIndex, so a row keeps its page after it scrolls off screen and back.
     */
    private fun initPhotos(holder: BaseViewHolder, item: MoreInfoStoryEntity) {
        val rvPhoto = holder.getView<RecyclerView>(R.id.rv_photos)
        val photoNum = holder.getView<TextView>(R.id.photo_num)
        if (item.attachments.isEmpty()) {
            rvPhoto.gone()
            photoNum.gone()
            return
        } else {
            rvPhoto.visible()
        }


        // The counter shows only for two or more photos; with scrollIndex 0 and three photos it
        // reads "1 / 3".
        photoNum.apply {
            visible(item.attachments.size > 1)
            text = "${item.scrollIndex + 1} / ${item.attachments.size}"
        }
        val adapter = MomentItemPicturePagerAdapter()
        rvPhoto.adapter = adapter
        adapter.setList(item.attachments.toMutableList())
        // Opens the photo browser with every attachment turned into a PhotoEntity of this author,
        // starting at the tapped page.
        adapter.setOnItemClickListener { _, _, postion ->
            val photos = ArrayList<PhotoEntity>()
            item.attachments.forEach {
                val photo = PhotoEntity().apply {
                    userId = item.userId
                    attachId = it.id
                    url = it.url
                }

                photos.add(photo)
            }

            val user = UserEntity().apply {
                userId = item.userId
            }

            go("/common/photoBrowser") {
                withObject("photos", photos)
                withInt("position", postion)
                withObject("user", user)
            }
        }
        // Keeps the page indicator in step with the snapped photo
        val scrollListener = object : RecyclerView.OnScrollListener() {
            // The page is read only when scrolling stops, once the snap helper has settled on a
            // single page, so the first visible position is the shown photo.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val position = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    if (position >= 0) {
                        item.scrollIndex = position
                        photoNum.text = "${position + 1} / ${recyclerView.adapter?.itemCount ?: 0}"
                    }
                }
            }
        }

        (rvPhoto.getTag(R.id.rv_photos) as? RecyclerView.OnScrollListener)?.let { rvPhoto.removeOnScrollListener(it) }
        // The listener is kept in a tag so the next bind can remove it. Without this, a recycled
        // pager would collect listeners that still write to earlier items.
        rvPhoto.setTag(R.id.rv_photos, scrollListener)
        rvPhoto.addOnScrollListener(scrollListener)
        // Applied after the listener is attached, so the restored page and counter stay in step.
        rvPhoto.scrollToPosition(item.scrollIndex)
    }

    /**
     * Copies only the certification and gender fields into a new UserEntity, which is all the icon
     * layout gets.
     */
    private fun initIcons(user: MoreInfoStoryEntity, iconLayout: UserCertifiedIconLayout) {
        iconLayout.setUser(UserEntity().apply {
            member = user.member
            verified = user.verified
            gender = user.gender
            verifiedIncome = user.verifiedIncome
            verifiedIncomeType = user.verifiedIncomeType
        })
    }

    /**
     * Pages for the nested photo pager: each image loads with no corner radius, and the llBg view
     * is always hidden.
     */
    inner class MomentItemPicturePagerAdapter :
        BaseQuickAdapter<AttachmentEntity, BaseViewHolder>(com.ralrofen.moment.R.layout.item_moment_picture) {
        override fun convert(holder: BaseViewHolder, item: AttachmentEntity) {
            holder.getView<ImageView>(com.ralrofen.moment.R.id.iv).load(item.url, "option_normal", radius = 0)
            holder.getView<View>(com.ralrofen.moment.R.id.llBg).gone()
        }
    }

    /**
     * Runs once per created holder, not per bind, so the layout manager, snap helper and
     * decoration are not stacked again when holders are reused.
     */
    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onItemViewHolderCreated(viewHolder, viewType)
        val rvPhoto = viewHolder.getView<RecyclerView>(R.id.rv_photos)
        // Recyclerview initialization
        rvPhoto.layoutManager = LinearLayoutManager(rvPhoto.context, RecyclerView.HORIZONTAL, false)
        // attachToRecyclerView throws if an OnFlingListener is already set, so any existing one is
        // cleared first.
        rvPhoto.onFlingListener = null
        val pagerSnap = PagerSnapHelper()
        pagerSnap.attachToRecyclerView(rvPhoto)
        // Added here, once per holder, so the spacing does not grow with each bind.
        rvPhoto.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
    }
}
