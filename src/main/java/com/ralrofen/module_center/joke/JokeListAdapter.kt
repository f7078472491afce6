/*
 * Binds each timeline entry to the item_joke row: avatar, name, an age/gender/location line,
 * expandable text, like and comment counters, up to two comment previews, a horizontal photo pager
 * and a video player. A full bind runs convert(holder, item), which passes photo and video setup
 * to initMomentsPhotos and initMomentVideo. A bind with payloads only refreshes the like state and
 * counter. Navigation, report, delete and block are handed to the four constructor callbacks. The
 * photo pager saves its page on the entity in attachScrollPosition, written through scroll by both
 * the scroll listener and the preview dialog, so a rebound row resumes on the same photo.
 */
package com.ralrofen.module_center.joke

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.MasonGSYVideoPlayer
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.otherwise
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.yes
import com.ralrofen.moment.likeMoment
import com.ralrofen.moment.ui.moments.MomentItemPicturePagerAdapter
import com.ralrofen.module_center.R
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import java.util.Locale

/**
 * goDetail's Boolean is true from the message icon and the preview dialog's comment action. It is
 * false from the text, the comment previews and the view-more link.
 */
class JokeListAdapter(
    private val goDetail: (TimeLineEntity, nav2comment: Boolean) -> Unit,
    private val goReport: (TimeLineEntity) -> Unit,
    private val delete: (TimeLineEntity) -> Unit,
    private val goBlock: (TimeLineEntity) -> Unit,
) : BaseQuickAdapter<TimeLineEntity, BaseViewHolder>(R.layout.item_joke) {

    /**
     * Set to true when showBottomDialog shows a dialog, and back to false by that dialog's dismiss
     * listener. While it is true, a tap on the more button builds a dialog but does not show it.
     */
    var morePopShowing = false

    /**
     * Payload bind: the first payload is read as the new liked flag (1 means liked) and stored on
     * the item. Only the heart and like counter are then refreshed; the rest of the row keeps what
     * the last full bind set.
     */
    override fun convert(holder: BaseViewHolder, item: TimeLineEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)

        val ivHeart = holder.getView<LikeAnimView>(R.id.iv_heart)
        val tvLikeCount = holder.getView<TextView>(R.id.tv_like_count)

        item.liked = payloads[0] as Int
        ivHeart.isSelected = item.liked == 1

        // A count below 1 uses invisible rather than gone, so the heart and the views around it
        // keep their place.
        if (item.likedCnt < 1) {
            tvLikeCount.invisible()
        } else {
            tvLikeCount.text = item.likedCnt.formatter()
            tvLikeCount.visible()
        }
    }

    override fun convert(holder: BaseViewHolder, item: TimeLineEntity) {
        val tvName = holder.getView<TextView>(R.id.tv_name)
        val tvLocation = holder.getView<TextView>(R.id.tv_location)
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        val ibMore = holder.getView<ImageView>(R.id.ib_more)
        val ivHeart = holder.getView<LikeAnimView>(R.id.iv_heart)
        val tvLikeCount = holder.getView<TextView>(R.id.tv_like_count)
        val tvCommentCount = holder.getView<TextView>(R.id.tv_comment_count)

        // Above a user font scale of 1, both counters are divided by that scale. For example, 1.5
        // gives 15 / 1.5 = 10. Scales of 1 or less keep 15.
        if (UserManager.getInstance().userSetFontScale > 1f) {
            tvLikeCount.textSize = 15f / UserManager.getInstance().userSetFontScale
            tvCommentCount.textSize = 15f / UserManager.getInstance().userSetFontScale
        } else {
            tvLikeCount.textSize = 15f
            tvCommentCount.textSize = 15f
        }

        //头像
        ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
            "option_circle",
            placeholder = com.ralrofen.common.R.drawable.default_avatar,
            error = com.ralrofen.common.R.drawable.default_avatar,
            cropInfo = item.cropInfo
        )

        // Name cleaning and support2AppName run first. The username_need_cap bool resource then
        // decides upper-casing; Locale.ROOT keeps the result the same in every device locale.
        val userName = StringUtils.deleteSugar(item.username).support2AppName()
        tvName.text = if (tvName.boolean(com.ralrofen.common.R.bool.username_need_cap)) {
            userName.uppercase(Locale.ROOT)
        } else {
            userName
        }
        // Hidden authors (needHidden) get a grey name here and the hidden_circle image in place of
        // their avatar above.
        if (item.needHidden()) {
            tvName.setTextColor(color(tvName.context, com.ralrofen.common.R.color.color_888888))
        } else {
            tvName.setTextColor(color(tvName.context, com.ralrofen.common.R.color.text_theme))
        }

        val address =
            LocationEntity(
                city = item.city,
                state = item.state,
                stateAbbr = item.stateAbbr,
                countCode = item.countCode,
                country = item.country,
            )

        // buildInfo always ends with ", ", so the address follows straight after. Age 30 with
        // gender "Man" gives "30, Man, " plus the dotted address; without a gender, "30, ".
        tvLocation.text = """${"${item.buildInfo()}${address.toDotAddressContainCountry()}"}"""

        // The dialog's choices depend on whether the current user wrote the item; see
        // showBottomDialog.
        ibMore.click {
            showBottomDialog(item, ibMore.context)
        }

        // Avatar, name and location all open the author's profile. needHidden is passed along, so
        // a hidden author's profile opens as hidden.
        listOf(tvName, tvLocation, ivAvatar).clicks {
            goProfile(
                userId = item.userId,
                pageFrom = "Moments",
                isHidden = item.needHidden(),
                context = context
            )
        }

        // The description is trimmed before display. collapsed is reset on every bind because
        // holders are recycled and could still show the expanded text of an earlier item.
        val content = holder.getView<ExpandableTextView>(R.id.tv_content)
        content.setOriginalText(item.timelineDes.trim())
        content.click {
            goDetail.invoke(item, false)
        }
        //默认都是收起的，如果有展开过，收起即可
        content.collapsed = true

        // likeMoment gets the opposite of the current state, so a tap toggles. The author's own
        // item passes one needVerify check; other items pass the outer check and then a second,
        // inner one.
        ivHeart.isSelected = item.liked == 1
        ivHeart.click {
            needVerify(context) {
                if (item.userId == UserManager.getInstance().user?.userId) {
                    likeMoment(item, item.liked != 1)
                } else {
                    needVerify(context) {
                        likeMoment(item, item.liked != 1)
                    }
                }
            }
        }
        if (item.likedCnt < 1) {
            tvLikeCount.invisible()
        } else {
            tvLikeCount.text = item.likedCnt.formatter()
            tvLikeCount.visible()
        }

        /**
         * 处理评论
         */
        val tvComment1 = holder.getView<TextView>(R.id.tv_comment1)
        val tvComment2 = holder.getView<TextView>(R.id.tv_comment2)
        val tvViewMoreComments = holder.getView<TextView>(R.id.tv_view_more_comments)

        // At most two comments are previewed. With five loaded comments this count is 2, and the
        // rest are reached through the view-more link. It counts the loaded list, unlike
        // item.commentsCount used by the counter.
        val commentsCount = item.comments.size.coerceAtMost(2)
        for (i in 0 until commentsCount) {
            val commentItem = item.comments[i]
            // The commenter's name is upper-cased, cleaned and given a trailing colon before it is
            // styled.
            val commentUserName = StringUtils.deleteSugar(commentItem.username.uppercase(Locale.ROOT)) + ":"

            val commentContent = StringUtils.deleteSugar(commentItem.commentContent)
            getSpan(commentUserName.uppercase(Locale.ROOT), commentContent)
            // The loop stops at two, so i is 0 or 1: the first comment goes to tvComment1 and the
            // second to tvComment2.
            val tv = if (i == 0) tvComment1 else tvComment2
            if (i == 0 || i == 1) {
                // Name and content get different fonts and click targets. Tapping the name opens
                // that commenter's profile; tapping the text opens the detail page.
                tv.buildSpannableString {
                    addText(commentUserName.uppercase(Locale.ROOT)) {
                        config(
                            color(context, com.ralrofen.libs.R.color.text_theme),
                            false,
                            false,
                            fontRes = com.ralrofen.libs.R.font.mm_hind_bold,
                            onClick = {
                                goProfile(
                                    userId = commentItem.userId,
                                    pageFrom = "Moments"
                                )
                            }
                        )
                    }
                    addText(commentContent) {
                        config(
                            color(context, com.ralrofen.libs.R.color.text_theme),
                            false,
                            false,
                            fontRes = com.ralrofen.libs.R.font.mm_hind_medium,
                            onClick = {
                                goDetail.invoke(item, false)
                            }
                        )
                    }
                }
            }
        }

        // A count of 0 hides both views, 1 shows only the first, and 2 shows both. Text left in a
        // hidden view by a recycled row is therefore never seen.
        if (commentsCount > 0) {
            if (commentsCount == 1) {
                tvComment1.visible()
                tvComment2.gone()
            }
            if (commentsCount == 2) {
                tvComment1.visible()
                tvComment2.visible()
            }
        } else {
            tvComment1.gone()
            tvComment2.gone()
        }

        // Unlike the like counter, the comment counter uses gone when there are no comments, so it
        // gives up its space.
        if (item.commentsCount < 1) {
            tvCommentCount.gone()
        } else {
            tvCommentCount.text = item.commentsCount.formatter()
            tvCommentCount.visible()
        }

        // The link shows only with three or more loaded comments. Its text uses the item's total
        // commentsCount, not the size of the loaded list.
        tvViewMoreComments.visible(item.comments.size > 2)
        tvViewMoreComments.visible(item.comments.size > 2)

        tvViewMoreComments.click {
            goDetail.invoke(item, false)
        }
        tvViewMoreComments.text = string(com.ralrofen.common.R.string.view_more_comments, item.commentsCount)
        // Within the row, only the message icon asks goDetail to open straight at the comments.
        holder.getView<ImageView>(R.id.iv_message).click {
            goDetail.invoke(item, true)
        }

        /**
         * 处理图片
         */
        initMomentsPhotos(holder, item)
        //初始化视频
        initMomentVideo(holder, item)
    }

    /**
     * The pager shows only when timelineType is "15", the list is not empty and at least one
     * attachment has type 1. Otherwise pager and counter are hidden and the saved page is reset to
     * 0. When shown, all attachments are passed to the pager and counted, not just those of type
     * 1.
     */
    private fun initMomentsPhotos(holder: BaseViewHolder, item: TimeLineEntity) {

        val rvPhotos = holder.getView<RecyclerView>(R.id.rv_photos)
        val photoNum = holder.getView<TextView>(com.ralrofen.moment.R.id.photo_num)

        if (item.attachments.isNotEmpty() && item.timelineType == "15") {
            item.attachments.firstOrNull {
                it.type == 1
            } ?: run {
                rvPhotos.gone()
                photoNum.gone()
                item.attachScrollPosition = 0
                return
            }
            // A saved page past the end restarts at 0. For example, 4 with three attachments would
            // otherwise show "5 / 3".
            if (item.attachScrollPosition >= item.attachments.size) {
                item.attachScrollPosition = 0
            }
            //设置默认
            photoNum.text = "${item.attachScrollPosition + 1} / ${item.attachments.size}"
            rvPhotos.visible()
            // The page counter only shows when there is more than one attachment.
            if (item.attachments.size > 1) {
                photoNum.visible()
            } else {
                photoNum.gone()
            }
            // A new layout manager, snap helper and adapter are made on every bind.
            // onFlingListener is cleared first because attachToRecyclerView throws if a fling
            // listener is already set, which the previous bind's snap helper leaves behind. Old
            // scroll listeners are cleared so that only this bind's listener updates the counter.
            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            rvPhotos.layoutManager = layoutManager
            rvPhotos.onFlingListener = null
            rvPhotos.clearOnScrollListeners()
            val pagerSnapHelper = PagerSnapHelper()
            pagerSnapHelper.attachToRecyclerView(rvPhotos)

            val adapter = MomentItemPicturePagerAdapter(
                item.attachments.size,
                item.timelineType
            )
            adapter.setList(item.attachments.toMutableList())
            adapter.notifyDataSetChanged()
            adapter.setOnItemClickListener { _, _, position ->
                showPreviewDialog(position, item, rvPhotos, photoNum)
            }
            rvPhotos.adapter = adapter
            // On each scroll-state change, the first visible position is treated as the current
            // page and passed to scroll.
            rvPhotos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val currentPosition = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    scroll(recyclerView, photoNum, currentPosition)
                }
            })
            // This restores the page saved for this item, so scrolling away and back keeps the
            // same photo in view.
            rvPhotos.scrollToPosition(item.attachScrollPosition)
            // The scroll listener reads the item from this tag rather than capturing it, so it
            // always saves the page on the item that is bound now.
            rvPhotos.tag = item
        } else {
            rvPhotos.gone()
            photoNum.gone()
            item.attachScrollPosition = 0
        }
    }

    /**
     * The counter is set to position + 1 over the adapter's item count, and the position is saved
     * on the entity held in the view's tag. For example, position 2 with four items shows "3 / 4"
     * and stores 2. Nothing happens if the tag is not a TimeLineEntity.
     */
    private fun scroll(recyclerView: RecyclerView, photoNum: TextView, currentPosition: Int) {
        val mineItem = recyclerView.tag
        if (mineItem != null) {
            if (mineItem is TimeLineEntity) {
                val allChildCount = recyclerView.adapter?.itemCount ?: 0
                photoNum.text = "${currentPosition + 1} / $allChildCount"
                if (currentPosition > mineItem.attachments.size) {
                    mineItem.attachScrollPosition = 0
                } else {
                    mineItem.attachScrollPosition = currentPosition
                }
            }
        }
    }

    /**
     * The dialog gets every attachment URL plus the item's like and comment state, and its actions
     * reuse the adapter's callbacks. Its final lambda receives a position, which is scrolled to
     * and saved through scroll so the row matches the dialog.
     */
    private fun showPreviewDialog(position: Int, item: TimeLineEntity, rvPhotos: RecyclerView, photoNum: TextView) {
        PicturePreviewDialog(
            context,
            PreviewTimeLineBlogEntity(item.timelineId, item.attachments.map { it.url }, item.liked, item.userId, item.likedCnt, item.commentsCount),
            position,
            report = {
                goReport(item)
            },
            delete = {
                delete(item)
            },
            like = {
                likeMoment(item, item.liked != 1)
            },
            comment = {
                goDetail(item, true)
            },
            block = {
                goBlock(item)
            },
        ) { currentPosition ->
            rvPhotos.scrollToPosition(currentPosition)
            scroll(rvPhotos, photoNum, currentPosition)
        }.show()
    }

    /**
     * release runs first, so a recycled holder drops the player state of its previous item before
     * being set up or hidden.
     */
    private fun initMomentVideo(holder: BaseViewHolder, item: TimeLineEntity) {
        val videoPlayer = holder.getView<MasonGSYVideoPlayer>(R.id.videoView)
        val videoDuration = holder.getView<TextView>(R.id.videoDuration)
        videoPlayer.release()
        if (item.attachments.isNotEmpty() && item.timelineType == "15") {
            // The video player is shown only when some attachment carries a video of type 3. The
            // cover and URL are then taken from that attachment.
            val videoAttachment = item.attachments.firstOrNull {
                it.video?.type == 3
            } ?: let {
                videoPlayer.gone()
                videoDuration.gone()
                return
            }
            videoPlayer.visible()
            //增加封面
            videoPlayer.loadCoverImage(videoAttachment.cover?.url)
            // The second argument asks GSYVideoPlayer to cache the video while playing; the title
            // is left empty.
            videoPlayer.setUp(videoAttachment.video?.url, true, "")
            videoPlayer.fullscreenButton.click {
                videoPlayer.startWindowFullscreen(videoPlayer.context, true, true)
            }
            // Once playback is prepared, the static duration label is hidden so it stops showing
            // over the video.
            videoPlayer.setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onPrepared(url: String?, vararg objects: Any?) {
                    super.onPrepared(url, *objects)
                    videoDuration.invisible()
                }
            })
            // The label reads the first attachment's video. It shows reformatDuration only when
            // isShowDuration is set, and otherwise stays invisible so it keeps its space.
            item.attachments[0].video?.let {
                if (it.isShowDuration) {
                    videoDuration.visibility = View.VISIBLE
                    videoDuration.text = it.reformatDuration
                } else {
                    videoDuration.visibility = View.INVISIBLE
                }
            }
        } else {
            videoPlayer.gone()
            videoDuration.gone()
        }
    }

    private fun TimeLineEntity.buildInfo(): String {
        val stringBuffer = StringBuilder()
        // The gender key is looked up in TypeConfig's gender table. An empty result leaves out
        // both the gender and its separator.
        val gender = TypeConfig.getInstance().typeGender.getValueByKey(this.gender, true)
        stringBuffer.append(age)
        stringBuffer.append(", ")
        if (gender.isNotEmpty()) {
            stringBuffer.append(gender)
            stringBuffer.append(", ")
        }
        return stringBuffer.toString()
    }

    /**
     * This builds the name, two spaces and the content. A clickable span covers only the name and
     * sets the mm_hind_medium font when drawn. SPAN_INCLUSIVE_EXCLUSIVE means text inserted at the
     * start joins the span, while text inserted at its end does not.
     */
    private fun getSpan(commentUserName: String, commentContent: String): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder(commentUserName + "  " + commentContent)
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                // The font is loaded with the application context, so the span does not hold on to
                // a view's context.
                val typeface = ResourcesCompat.getFont(this@JokeListAdapter.context.applicationContext, com.ralrofen.libs.R.font.mm_hind_medium)
                ds.typeface = typeface
            }

            override fun onClick(widget: View) {

            }
        }, 0, commentUserName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannableStringBuilder
    }

    /**
     * Own items offer only delete; other users' items offer block and report.
     */
    private fun showBottomDialog(item: TimeLineEntity, context: Context) {
        val isSelf = item.userId == UserManager.getInstance().user?.userId
        val builder = MoreDialog.Builder(context)
            .let {
                isSelf.yes {
                    it.addDeleteItem { delete(item) }
                }.otherwise {
                    it.addBlockItem {
                        goBlock.invoke(item)
                    }
                    it.addReportItem {
                        goReport.invoke(item)
                    }
                }
            }
            .cancelButton().build()
        // The dismiss listener is attached before show, so closing the dialog always clears the
        // flag. If a dialog is already open, the newly built one is never shown.
        builder.setOnDismissListener { morePopShowing = false }
        if (!morePopShowing) {
            builder.show()
            morePopShowing = true
        }
    }
}
