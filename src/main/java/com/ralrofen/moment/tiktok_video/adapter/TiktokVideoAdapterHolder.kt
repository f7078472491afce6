/*
 * RecyclerView view holder for one full-screen video moment: it fills in the author, location,
 * like and comment counts, and a caption with clickable hashtags, then sets up the player for that
 * adapter position. bindView runs initMoment and then initVideo. The owner registers callbacks
 * through the setters; the click and player lambdas read those fields only when they fire, so
 * setting them after binding still works. A like tap changes the bound TimeLineEntity in place and
 * then redraws through changeLikeStatus. Hashtag spans get this holder through HashTagClick.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.moment.R
import com.ralrofen.moment.new_moment.AddMomentActivity2
import com.ralrofen.moment.tiktok_video.widget.TiktokVideoPlayer
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack

class TiktokVideoAdapterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var imageView: ImageView = ImageView(itemView.context)
    /**
     * One builder is kept per holder and built again onto the same player on every bind, so each
     * setting below is re-applied for the new item.
     */
    private var gsyVideoOptionBuilder: GSYVideoOptionBuilder = GSYVideoOptionBuilder()
    private var gsyVideoPlayer: TiktokVideoPlayer = itemView.findViewById(R.id.video_view)
    private var scrollContent: NestedScrollView = itemView.findViewById(R.id.scroll_content)
    private val tvUserName: TextView = itemView.findViewById(R.id.tv_username)
    private val tvUserInfo: TextView = itemView.findViewById(R.id.tv_userinfo)
    private val tvAge: TextView = itemView.findViewById(R.id.tv_age)
    private val ivAvatar: ImageView = itemView.findViewById(R.id.iv_avatar)
    private val tvContent: ExpandableTextView = itemView.findViewById(R.id.tv_content)
    private val ivAddMoment: ImageView = itemView.findViewById(R.id.iv_add_moment)
    internal val ivLikeMoment: LikeAnimView = itemView.findViewById(R.id.iv_like)
    internal val tvLikeCount: TextView = itemView.findViewById(R.id.tv_like_count)
    private val ivCommentMoment: ImageView = itemView.findViewById(R.id.iv_comment)
    private val tvCommentCount: TextView = itemView.findViewById(R.id.tv_comment_count)
    private val ivMore: ImageView = itemView.findViewById(R.id.more)
    /**
     * Receives the entity's typeDescr and id each time the player starts preparing a video.
     */
    internal var onVideoPlayCallback: ((String, String) -> Unit)? = null
    internal var context: Context = itemView.context
    private var clickCommentCallback: ((timelineEntity: TimeLineEntity) -> Unit)? = null
    private var clickMoreCallback: ((timelineEntity: TimeLineEntity) -> Unit)? = null
    internal var clickHashTagCallback: ((typeEntity: TypeEntity) -> Unit)? = null
    /**
     * The second argument receives the listener's progress value, the third the current position
     * and the fourth the duration, whatever the parameter names say.
     */
    private var onPlayProgressChangeCallBack: ((timeLineEntity: TimeLineEntity, duration: Long, position: Long, currentPosition: Long) -> Unit)? =
        null

    init {
        // Moves the caption area away from the content insets edge by using margins, so it is not
        // laid out under the system bars.
        scrollContent.fixInsetsByMargin(WindowInsetsEdge.CONTENT, true)
    }

    /**
     * Moment views are filled in before the player is built; the two steps touch separate views.
     */
    fun bindView(mPosition: Int, data: TimeLineEntity) {
        initMoment(data)
        initVideo(mPosition, data)
    }

    /**
     * Counts below 1 use invisible rather than gone, so the icon column keeps its layout. For
     * example, 0 hides the count and a positive count shows the text returned by formatter.
     */
    fun changeCommentCount(data: TimeLineEntity) {
        tvCommentCount.text = formatter(data.commentsCount)
        if (data.commentsCount < 1) {
            tvCommentCount.invisible()
        } else {
            tvCommentCount.visible()
        }
    }

    fun changeLikeStatus(data: TimeLineEntity) {
        tvLikeCount.text = formatter(data.likedCnt)
        if (data.likedCnt < 1) {
            tvLikeCount.invisible()
        } else {
            tvLikeCount.visible()
        }
        // Only liked == 1 counts as liked; any other value shows the unselected state.
        ivLikeMoment.setSelected(data.liked == 1)
    }

    fun setonVideoPlayCallback(onVideoPlayCallback: ((type: String, path: String) -> Unit)) {
        this.onVideoPlayCallback = onVideoPlayCallback
    }

    fun setClickCommentCallback(clickCommentCallback: ((timelineEntity: TimeLineEntity) -> Unit)) {
        this.clickCommentCallback = clickCommentCallback
    }

    fun setClickMoreCallback(clickMoreCallback: ((timelineEntity: TimeLineEntity) -> Unit)) {
        this.clickMoreCallback = clickMoreCallback
    }

    fun setClickHashTagCallback(clickHashTagCallback: ((typeEntity: TypeEntity) -> Unit)) {
        this.clickHashTagCallback = clickHashTagCallback
    }

    fun setPlayProgressChangeCallback(onPlayProgressChangeCallBack: ((timeLineEntity: TimeLineEntity, duration: Long, position: Long, currentPosition: Long) -> Unit)) {
        this.onPlayProgressChangeCallBack = onPlayProgressChangeCallBack
    }

    private fun initVideo(mPosition: Int, data: TimeLineEntity) {
        // Stores this holder's position and TAG on the global manager, matching the position and
        // tag given to the builder, so playback can be tied to this item.
        GSYVideoManager.instance().apply {
            setPlayPosition(mPosition)
            setPlayTag(TAG)
        }
        // The URL comes from the first attachment's video, or is empty if there are no
        // attachments. Playback loops, is not cached and ignores touch gestures.
        gsyVideoOptionBuilder
            .setIsTouchWiget(false)
            .setUrl(data.attachments.firstOrNull()?.let { it.video!!.url } ?: "")
            .setVideoTitle("")
            .setCacheWithPlay(false)
            .setRotateViewAuto(true)
            .setLockLand(true)
            .setPlayTag(TAG)
            .setLooping(true)
            .setShowFullAnimation(true)
            .setNeedShowWifiTip(false)
            .setAutoFullWithSize(true)
            .setNeedLockFull(true)
            .setPlayPosition(mPosition)
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onStartPrepared(url: String?, vararg objects: Any?) {
                    super.onStartPrepared(url, *objects)
                    onVideoPlayCallback?.invoke(data.typeDescr, data.id)
                }
            })
            .setGSYVideoProgressListener { progress, secProgress, currentPosition, duration ->
                onPlayProgressChangeCallBack?.invoke(
                    data,
                    progress,
                    currentPosition,
                    duration
                )
            }
            .build(gsyVideoPlayer)
        gsyVideoPlayer.apply {
            titleTextView.visibility = View.GONE
            backButton.visibility = View.GONE
            // The fullscreen button passes the tap to the player's own click handling.
            fullscreenButton.click {
                performClick()
            }
        }
        // A cover is only requested when an attachment exists, and its URL may be null.
        if (data.attachments.isNotEmpty()) {
            gsyVideoPlayer.loadCoverImage(data.attachments.first().cover?.url)
        }
    }

    private fun initMoment(timeLineEntity: TimeLineEntity) {
        // Hidden authors get a placeholder circle drawable instead of their avatar.
        ivAvatar.load(
            if (timeLineEntity.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else timeLineEntity.avatar,
            "option_circle"
        )
        ivAvatar.click {
            // Support entries do not open a profile when the avatar is tapped.
            if (!timeLineEntity.isSupport) {
                goProfile(
                    userId = timeLineEntity.userId,
                    source = "",
                    canHidden = timeLineEntity.needHidden(),
                    context = context
                )
            }
        }
        tvUserName.click {
            // Tapping the name runs the same logic as tapping the avatar.
            ivAvatar.performClick()
        }
        tvUserInfo.text = LocationEntity(
            city = timeLineEntity.city,
            state = timeLineEntity.state,
            countryAbbr = timeLineEntity.countCode,
            country = timeLineEntity.country,
            stateAbbr = timeLineEntity.stateAbbr,
        ).toDotAddress()
        ivAddMoment.click {
            ActivityUtils.startActivity(Intent(context, AddMomentActivity2::class.java))
        }
        ivLikeMoment.setSelected(timeLineEntity.liked == 1)
        ivLikeMoment.click {
            // The toggle runs only after needVerify lets it through. For example, liked 1 with a
            // count of 5 becomes 0 and 4. The change is written into the entity, so a later rebind
            // shows the same state.
            context.needVerify {
                if (timeLineEntity.liked == 1) {
                    timeLineEntity.liked = 0
                    timeLineEntity.likedCnt -= 1
                } else {
                    timeLineEntity.liked = 1
                    timeLineEntity.likedCnt += 1
                }
                changeLikeStatus(timeLineEntity)
            }
        }
        ivCommentMoment.click {
            clickCommentCallback?.invoke(timeLineEntity)
        }
        // The count text is set below in all cases; this block only decides visibility, using the
        // same rule as changeLikeStatus and changeCommentCount.
        if (timeLineEntity.likedCnt < 1) {
            tvLikeCount.invisible()
        } else {
            tvLikeCount.text = formatter(timeLineEntity.likedCnt)
            tvLikeCount.visible()
        }
        if (timeLineEntity.commentsCount < 1) {
            tvCommentCount.invisible()
        } else {
            tvCommentCount.visible()
        }
        // The gender and age text is prefixed with ", " so it reads as a continuation of the
        // username.
        tvAge.text =
            ", " + UserHelper.getGenderAndAge(timeLineEntity.gender, timeLineEntity.age)
        tvUserName.text = timeLineEntity.username

        tvUserName.setTextColor(
            if (timeLineEntity.needHidden())
                tvUserName.color(com.ralrofen.common.R.color.color_888888)
            else tvUserName.color(com.ralrofen.libs.R.color.white)
        )
        tvLikeCount.text = formatter(timeLineEntity.likedCnt)
        tvCommentCount.text = formatter(timeLineEntity.commentsCount)
        // An empty description hides the whole scroll area; otherwise the caption view is also
        // made visible in case a previous bind changed it.
        if (timeLineEntity.timelineDes.isEmpty()) {
            scrollContent.gone()
        } else {
            scrollContent.visible()
            tvContent.visible()
        }
        // The caption is set even when empty, so a recycled holder never keeps the previous item's
        // text.
        tvContent.setOriginalText(wrapperContentTag(timeLineEntity))
        tvContent.setClickListener {
            // Uses the widget's first subview as the caption TextView. When needExpand is true,
            // the text becomes bold, 20 raw pixels in size, with the font_20 line height;
            // otherwise it becomes normal weight, 14 pixels, with the font_14 line height.
            val textView = tvContent.getSubViews()[0] as TextView
            if (tvContent.needExpand) {
                textView.setLineHeight(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(com.ralrofen.libs.R.dimen.font_20)
                )
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20F)
                textView.setTypeface(null, Typeface.BOLD)
            } else {
                textView.setLineHeight(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(com.ralrofen.libs.R.dimen.font_14)
                )
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14F)
                textView.setTypeface(null, Typeface.NORMAL)
            }
        }
        ivMore.click {
            clickMoreCallback?.invoke(timeLineEntity)
        }
    }

    companion object {
        /**
         * Used as the play tag for both the global manager and the builder; the two must stay
         * equal.
         */
        const val TAG = "TiktokVideoAdapterHolder"
    }

    private fun wrapperContentTag(entity: TimeLineEntity): SpannableString {
        val oldMessage = entity.timelineDes
        val spannableString = SpannableString(oldMessage)
        try {
            // Tags with the same id are handled once, so one hashtag listed twice does not get two
            // spans on the same text.
            entity.hashtags.distinctBy {
                it.id
            }.forEach {
                if (oldMessage.isNotEmpty() && oldMessage.contains(it.descr)) {
                    // Each occurrence is found by searching forward from the end of the previous
                    // one. For example, in "#a hi #a" the count is 2: the first search finds index
                    // 0, moves on to 2, and the second finds index 6.
                    val startCount = StringUtils.getStringCount(oldMessage, it.descr)
                    if (startCount > 0) {
                        var findTagIndex = 0
                        for (j in 0 until startCount) {
                            findTagIndex = oldMessage.indexOf(it.descr, findTagIndex)
                            spannableString.setSpan(
                                MasonClickableSpan(
                                    Color.parseColor("#d8d8d8"),
                                    false, false, com.ralrofen.libs.R.font.mm_hind_medium,
                                    action = HashTagClick(it, this@TiktokVideoAdapterHolder)
                                ),
                                findTagIndex,
                                findTagIndex + it.descr.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            // Moving past the match stops the next indexOf from finding the same
                            // occurrence again; overlapping occurrences are not found separately.
                            findTagIndex += it.descr.length
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception here stops span creation for the remaining tags. The spans already
            // applied are kept and returned.
            e.printStackTrace()
        }
        return spannableString
    }

    /**
     * Gives the owner the player so it can start, stop or query playback for this item.
     */
    fun getPlayer(): TiktokVideoPlayer {
        return gsyVideoPlayer
    }

    /**
     * Gives the owner access to the add-moment button, whose click has already been set to open
     * AddMomentActivity2.
     */
    fun getAddMoment(): ImageView {
        return ivAddMoment
    }
}
